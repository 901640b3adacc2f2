package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Notify the application about the image rotation being set; it holds the requested state.
 */
public class RotationSetEvent extends AbstractCameraApiResponseEvent {

    private boolean mEnabled;

    public RotationSetEvent(boolean enabled, State state, int responseCode) {
        super(state, responseCode);
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
