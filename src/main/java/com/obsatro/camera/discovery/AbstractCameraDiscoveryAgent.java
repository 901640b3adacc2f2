/*
 * Base for discovery agents: it holds the callback that receives found cameras and a discovery
 * state. The state starts STOPPED, and subclasses switch it inside startDiscovery and
 * stopDiscovery.
 */
package com.obsatro.camera.discovery;

public abstract class AbstractCameraDiscoveryAgent {

    protected CameraDiscoveryCallback mCameraDiscoveryCallback;

    protected CameraDiscoveryState mCameraDiscoveryState;

    public AbstractCameraDiscoveryAgent(CameraDiscoveryCallback callback) {
        mCameraDiscoveryState = CameraDiscoveryState.STOPPED;
        mCameraDiscoveryCallback = callback;
    }

    public abstract void startDiscovery();

    public abstract void stopDiscovery();

    public CameraDiscoveryState getDiscoveryState() {
        return mCameraDiscoveryState;
    }
}
