package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Thumbnail;

/**
 * Notify the application about a {@link Thumbnail} retrieved from the camera and actual message state and camera http
 * response code.
 * 
 */
public class GetThumbnailEvent extends AbstractCameraApiResponseEvent {
    /**
     * The Thumbnail is stored as passed with no null check. State and response code are kept by
     * AbstractCameraApiResponseEvent.
     */
    private Thumbnail mThumbnail;

    /**
     * Notify the application about a retrieved camera {@link Thumbnail}, the actual request state and camera http
     * response code.
     * 
     * @param thumbnail the {@link Thumbnail} retrieved from the camera
     * @param state the request message state
     * @param responseCode the camera http response code
     */
    public GetThumbnailEvent(Thumbnail thumbnail, State state, int responseCode) {
        super(state, responseCode);
        this.mThumbnail = thumbnail;
    }

    /**
     * Returns an instance of {@link Thumbnail} from this event.
     * 
     * @return an instance of {@link Thumbnail}
     */
    public Thumbnail getThumbnail() {
        return mThumbnail;
    }
}
