/*
 * Carries a single total count of highlights, set once in the constructor.
 */
package com.obsatro.camera.event;

public class HighlightsCountEvent {

    int mTotalHighlights;

    public HighlightsCountEvent(int totalHighlights) {
        mTotalHighlights = totalHighlights;
    }

    public int getTotalHighlights() {
        return mTotalHighlights;
    }
}
