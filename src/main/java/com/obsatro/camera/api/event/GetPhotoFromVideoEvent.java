package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Notify the application about the byte array representation of the image as a result of the getPhotoFromVideo
 * request and actual camera response.
 * 
 */
public class GetPhotoFromVideoEvent extends AbstractCameraApiResponseEvent {
    /**
     * The byte array is kept and returned as the same reference, so changes made by one receiver
     * are seen by all holders of this event.
     */
    private byte[] mImageData;

    /**
     * Notify the application about retrieved camera image data, the actual request state and camera http response
     * code.
     * 
     * @param imageData the image data retrieved from the camera
     * @param state the request message state
     * @param responseCode the camera http response code
     */
    public GetPhotoFromVideoEvent(byte[] imageData, State state, int responseCode) {
        super(state, responseCode);
        this.mImageData = imageData;
    }

    /**
     * Returns the image data from this event.
     * 
     * @return the image data as a byte array
     */
    public byte[] getImageData() {
        return mImageData;
    }
}
