package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Image;

/**
 * Notify the application about an {@link Image} retrieved from the
 * camera and actual message state and camera http response code.
 * 
 */
public class GetImageEvent extends AbstractCameraApiResponseEvent {

    /**
     * The Image is stored as passed. Nothing here rejects null, so on a failed request it may be
     * absent.
     */
    private Image mImage;

    /**
     * Notify the application about a retrieved camera {@link Image}, the actual request state and camera http response
     * code.
     * 
     * @param image the {@link Image} retrieved from the camera
     * @param state the request message state
     * @param responseCode the camera http response code
     */
    public GetImageEvent(Image image, State state, int responseCode) {
        // State and response code are kept by AbstractCameraApiResponseEvent.
        super(state, responseCode);
        this.mImage = image;
    }

    /**
     * Returns an instance of {@link Image} from this event.
     * 
     * @return an instance of {@link Image}
     */
    public Image getImage() {
        return mImage;
    }

}
