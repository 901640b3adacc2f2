package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.ImageMode;

/**
 * Notify the application about the set Image Mode.
 * 
 */
public class ImageModeSetEvent extends AbstractCameraApiResponseEvent {
    /**
     * Holds the mode that was sent to the camera, not one read back; the request state shows
     * whether it was applied.
     */
    private ImageMode mImageMode;

    /**
     * Event class created on setting image mode.
     * 
     * @param imageMode
     *            the image mode sent to the camera
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public ImageModeSetEvent(ImageMode imageMode, State state, int responseCode) {
        super(state, responseCode);
        mImageMode = imageMode;
    }

    /**
     * Returns the image mode command sent to camera while performing set image mode action.
     * 
     * @return ImageMode sent to camera.
     */
    public ImageMode getImageMode() {
        return mImageMode;
    }
}
