package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Video;

/**
 * Notify the application about the deletion of a video from the camera.
 */
public class VideoDeletedEvent extends AbstractCameraApiResponseEvent {

    private Video mDeletedVideoFile;

    public VideoDeletedEvent(Video deletedVideoFile, State state, int responseCode) {
        super(state, responseCode);
        mDeletedVideoFile = deletedVideoFile;
    }

    public Video getDeletedVideoFile() {
        return mDeletedVideoFile;
    }
}
