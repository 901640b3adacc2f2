package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Notify the application about the total number of images on the camera.
 * 
 */
public class GetTotalImagesCountEvent extends AbstractCameraApiResponseEvent {

    /**
     * The total is stored exactly as passed in; nothing here checks that it is zero or greater.
     */
    private int mTotal;

    /**
     * Notify the application about the total number of images on the camera.
     * 
     * @param total the total number of images on the camera
     * @param state the request state
     * @param responseCode the camera http response code
     */
    public GetTotalImagesCountEvent(int total, State state, int responseCode) {
        super(state, responseCode);
        this.mTotal = total;
    }

    /**
     * Returns the total number of images on the camera.
     * 
     * @return the total number of images on the camera
     */
    public int getTotal() {
        return mTotal;
    }
}
