/*
 * Id, start offset and duration come from the wrapped Highlight, while mute combines a local flag
 * with the highlight's own. The local flag can only add muting: setMuted(false) leaves a muted
 * highlight muted.
 */
package com.obsatro.malibu.mystory;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Playable;

/**
 * Playable that wraps a {@link Highlight} and adds its own mute flag
 */
public class MyStoryPlayable implements Playable {
    private Highlight mHighlight;
    private boolean mIsMuted;

    public MyStoryPlayable(Highlight highlight) {
        this.mHighlight = highlight;
    }

    public void setHighlight(Highlight highlight) {
        this.mHighlight = highlight;
    }

    public Highlight getHighlight() {
        return mHighlight;
    }

    @Override
    public String getPlayableId() {
        // Each Playable getter dereferences mHighlight, so a null passed to the constructor or
        // setHighlight fails here with a NullPointerException.
        return mHighlight.getPlayableId();
    }

    @Override
    public float getStartOffsetSecs() {
        return mHighlight.getStartOffsetSecs();
    }

    @Override
    public float getDurationSecs() {
        return mHighlight.getDurationSecs();
    }

    @Override
    public boolean isMuted() {
        return mIsMuted || mHighlight.isMuted();
    }

    public void setMuted(boolean muted) {
        mIsMuted = muted;
    }

    /**
     * The wrapped highlight is duplicated through its Playable.clone and cast back to Highlight.
     * The local mute flag is then set on the new wrapper.
     */
    @Override
    public Playable clone() throws CloneNotSupportedException {
        /** Clone */
        Highlight highlight = (Highlight) ((Playable) mHighlight).clone();
        final MyStoryPlayable myStoryPlayable = new MyStoryPlayable(highlight);

        /** Clone class fields */
        myStoryPlayable.setMuted(mIsMuted);
        return myStoryPlayable;
    }
}
