package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Images;

/**
 * Notify the application about the collection of all images on the camera.
 * 
 */
public class GetImagesEvent extends AbstractCameraApiResponseEvent {

    /**
     * The Images object is kept as a reference, not copied, so every receiver of this event sees
     * the same instance.
     */
    private Images mImageList;

    /**
     * Notify the application about the collection of all {@link Images} on the camera.
     * 
     * @param imageList the collection of all images on the camera and the total number of images
     * @param state the request state
     * @param responseCode the camera http response code
     */
    public GetImagesEvent(Images imageList, State state, int responseCode) {
        super(state, responseCode);
        this.mImageList = imageList;
    }

    /**
     * Returns the collection of all {@link Images} on the camera.
     * 
     * @return the collection of all {@link Images} on the camera
     */
    public Images getImageList() {
        return mImageList;
    }
}
