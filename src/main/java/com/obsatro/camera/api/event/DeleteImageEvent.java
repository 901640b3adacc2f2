package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Image;

/**
 * Notify the application about the deletion of a {@link Image} from the camera.
 * 
 */
public class DeleteImageEvent extends AbstractCameraApiResponseEvent {

    /**
     * The deleted Image is kept as passed. Receivers read it through getDeletedImage, and null is
     * not rejected.
     */
    private Image mImage;

    /**
     * Notify the application about the deletion of a {@link Image} from the camera.
     * 
     * @param image the deleted image
     * @param state the request state
     * @param responseCode the camera http response code
     */
    public DeleteImageEvent(Image image, State state, int responseCode) {
        super(state, responseCode);
        this.mImage = image;
    }

    /**
     * Returns the {@link Image} deleted from the camera.
     * 
     * @return the {@link Image} deleted from the camera
     */
    public Image getDeletedImage() {
        return mImage;
    }

}
