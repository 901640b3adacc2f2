package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Highlight;

/**
 * Notify the application about an updated {@link Highlight} and actual message state and camera http
 * response code.
 * 
 */
public class HighlightUpdatedEvent extends AbstractCameraApiResponseEvent {
    /**
     * Holds the Highlight passed as updatedTag, kept as a reference with no null check. State and
     * code are kept by the superclass.
     */
    private Highlight mUpdatedHighlight;

    /**
     * Creates an event with reference to updated highlight.
     * 
     * @param updatedTag
     *            highlight updated.
     * @param state
     *            the message state.
     * @param responseCode
     *            the camera http response code.
     */
    public HighlightUpdatedEvent(Highlight updatedTag, State state, int responseCode) {
        super(state, responseCode);
        this.mUpdatedHighlight = updatedTag;
    }

    /**
     * Returns an instance of {@link Highlight} from this event.
     * 
     * @return an instance of {@link Highlight}.
     */
    public Highlight getUpdatedHighlight() {
        return mUpdatedHighlight;
    }
}
