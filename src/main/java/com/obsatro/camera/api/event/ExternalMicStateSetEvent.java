package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Notify the application about the external microphone state being set
 * 
 */
public class ExternalMicStateSetEvent extends AbstractCameraApiResponseEvent {
    /**
     * Holds the state that was requested of the camera, as passed to the constructor, not a value
     * read back from the camera.
     */
    private boolean mIsEnabled;

    /**
     * Event class created on setting external microphone state action.
     * 
     * @param isEnabled
     *            determines whether the external microphone should be enabled or disabled
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public ExternalMicStateSetEvent(boolean isEnabled, State state, int responseCode) {
        // State and response code are kept by AbstractCameraApiResponseEvent and show whether the
        // request took effect.
        super(state, responseCode);
        mIsEnabled = isEnabled;
    }

    /**
     * Returns the external microphone state command sent to camera while performing set external microphone state
     * action.
     * 
     * @return True if external microphone is enabled and false otherwise.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }
}
