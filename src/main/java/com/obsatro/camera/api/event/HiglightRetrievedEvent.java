package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Highlight;

/**
 * Notify the application about a {@link Highlight} retrieved from the camera and actual message state and camera http
 * response code.
 * 
 */
public class HiglightRetrievedEvent extends AbstractCameraApiResponseEvent {
    /**
     * Holds the Highlight passed as tag, stored as a reference with no null check. State and code
     * are kept by the superclass.
     */
    private Highlight mHighlight;

    /**
     * Notify the application about a retrieved camera {@link Highlight}, the actual request state and camera http
     * response code.
     * 
     * @param tag the {@link Highlight} retrieved from the camera
     * @param state the request message state
     * @param responseCode the camera http response code
     */
    public HiglightRetrievedEvent(Highlight tag, State state, int responseCode) {
        super(state, responseCode);
        this.mHighlight = tag;
    }

    /**
     * Returns an instance of {@link Highlight} from this event.
     * 
     * @return an instance of {@link Highlight}
     */
    public Highlight getHighlight() {
        return mHighlight;
    }
}
