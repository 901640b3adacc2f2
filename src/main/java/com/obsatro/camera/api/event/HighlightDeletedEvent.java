package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Highlight;

/**
 * Notify the application that a {@link Highlight} has been deleted from the camera.
 * 
 */
public class HighlightDeletedEvent extends AbstractCameraApiResponseEvent {

    /**
     * getDeletedTag returns this same Highlight, passed as deletedHighlight. Null is not rejected.
     */
    private Highlight mDeletedHighlight;

    /**
     * Creates an event having a {@link Highlight} and a state of a message retrieved from the camera.
     * 
     * @param deletedHighlight the deleted highlight
     * @param state the message state
     * @param responseCode the camera http response code 
     */
    public HighlightDeletedEvent(Highlight deletedHighlight, State state, int responseCode) {
        // State and response code go to AbstractCameraApiResponseEvent.
        super(state, responseCode);
        this.mDeletedHighlight = deletedHighlight;
    }

    /**
     * Returns a {@link Highlight} asociated with this event.
     * 
     * @return a {@link Highlight} asociated with this event
     */
    public Highlight getDeletedTag() {
        return mDeletedHighlight;
    }
}
