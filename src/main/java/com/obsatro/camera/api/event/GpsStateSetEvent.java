package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Notify the application about the GPS state being set
 * 
 */
public class GpsStateSetEvent extends AbstractCameraApiResponseEvent {
    /**
     * Holds the GPS state passed to the constructor for the set request; it is not read back from
     * the camera.
     */
    private boolean mIsEnabled;

    /**
     * Event class created on setting GPS state action.
     * 
     * @param isEnabled
     *            true if GPS is enabled and false otherwise
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public GpsStateSetEvent(boolean isEnabled, State state, int responseCode) {
        super(state, responseCode);
        mIsEnabled = isEnabled;
    }

    /**
     * Returns an actual GPS state.
     * 
     * @return True if GPS is enabled and false otherwise.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }
}
