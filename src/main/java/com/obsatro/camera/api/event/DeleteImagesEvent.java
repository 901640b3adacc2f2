package com.obsatro.camera.api.event;

import java.util.List;

/**
 * Common event to encapsulate delete images response.
 * <p/>
 */
public class DeleteImagesEvent {

    /**
     * This class does not extend AbstractCameraApiResponseEvent, so each DeleteImageEvent in the
     * list carries its own state and code. The list is stored as passed.
     */
    private List<DeleteImageEvent> mDeleteImageEventList;

    /**
     * Creates simple event with list of delete images events.
     * 
     * @param deleteResponses
     *            list of responses of delete image calls.
     */
    public DeleteImagesEvent(List<DeleteImageEvent> deleteResponses) {
        this.mDeleteImageEventList = deleteResponses;
    }

    /**
     * @return List of all responses of delete image calls.
     */
    public List<DeleteImageEvent> getEvents() {
        return mDeleteImageEventList;
    }
}
