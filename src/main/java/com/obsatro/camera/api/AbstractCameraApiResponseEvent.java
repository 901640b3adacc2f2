package com.obsatro.camera.api;

/**
 * Base of every event that answers a camera command: the request state and the camera's HTTP
 * response code (-1 when no HTTP response arrived).
 */
public abstract class AbstractCameraApiResponseEvent {

    /**
     * OK: a 2xx reply. ERROR: a non-2xx reply. FAILED: no reply at all. NOT_SUPPORTED: the camera
     * does not offer the request.
     */
    public enum State {
        OK, ERROR, FAILED, NOT_SUPPORTED
    }

    private final State mState;
    private final int mResponseCode;

    public AbstractCameraApiResponseEvent(State state, int responseCode) {
        mState = state;
        mResponseCode = responseCode;
    }

    public boolean isSuccessful() {
        return mState == State.OK;
    }

    public boolean isSupported() {
        return mState != State.NOT_SUPPORTED;
    }

    public State getState() {
        return mState;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
