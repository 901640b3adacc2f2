package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Highlight;

import java.util.List;

/**
 * Notify the application that {@link Highlight} have been added.
 * 
 */
public class HighlightsAddedEvent extends AbstractCameraApiResponseEvent {

    /**
     * Because of the wildcard, receivers can read elements as Highlight but can add nothing except
     * null. The list is stored as passed, not copied.
     */
    private List<? extends Highlight> mHighlightList;

    /**
     * Creates an event having a list of added {@link Highlight} and a state of a message retrieved from the camera.
     * 
     * @param highlightList
     *            the list of added highlights
     * @param state
     *            the message state
     * @param responseCode
     *            the camera http response code
     */
    public HighlightsAddedEvent(List<? extends Highlight> highlightList, State state, int responseCode) {
        super(state, responseCode);
        this.mHighlightList = highlightList;
    }

    /**
     * Returns a list of {@link Highlight} asociated with this event.
     * 
     * @return a list of {@link Highlight} asociated with this event
     */
    public List<? extends Highlight> getHighlights() {
        return mHighlightList;
    }
}
