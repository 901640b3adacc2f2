package com.obsatro.camera.api.event;

import android.graphics.Bitmap;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Notify the application about the {@link android.graphics.Bitmap} representation of the image as a result of the
 * getImageContent request and actual camera response.
 * 
 */
public class GetImageContentEvent extends AbstractCameraApiResponseEvent {
    /**
     * Only the Bitmap reference is kept. Nothing here copies or recycles it, so its lifetime is up
     * to the code that handles the event.
     */
    private Bitmap mBitmap;

    /**
     * Notify the application about a retrieved camera {@link android.graphics.Bitmap}, the actual request state and
     * camera http response code.
     * 
     * @param bitmap the {@link android.graphics.Bitmap} retrieved from the camera
     * @param state the request message state
     * @param responseCode the camera http response code
     */
    public GetImageContentEvent(Bitmap bitmap, State state, int responseCode) {
        super(state, responseCode);
        this.mBitmap = bitmap;
    }

    /**
     * Returns an instance of {@link android.graphics.Bitmap} from this event.
     * 
     * @return an instance of {@link android.graphics.Bitmap}
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
