/*
 * Carries a single total video count, set once in the constructor.
 */
package com.obsatro.camera.event;

public class VideosCountEvent {

    int mTotalVideos;

    public VideosCountEvent(int totalVideos) {
        mTotalVideos = totalVideos;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }
}
