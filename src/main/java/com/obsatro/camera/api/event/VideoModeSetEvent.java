package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.VideoMode;

/**
 * Notify the application about a video mode being set: the mode sent, or on a switch the camera's mode.
 */
public class VideoModeSetEvent extends AbstractCameraApiResponseEvent {

    private VideoMode mVideoMode;

    public VideoModeSetEvent(VideoMode videoMode, State state, int responseCode) {
        super(state, responseCode);
        mVideoMode = videoMode;
    }

    public VideoMode getVideoMode() {
        return mVideoMode;
    }
}
