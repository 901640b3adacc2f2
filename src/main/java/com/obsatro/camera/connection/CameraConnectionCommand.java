package com.obsatro.camera.connection;

import com.obsatro.camera.model.Camera;

/**
 * Posted on the EventBus to connect to a camera, or to disconnect from the current one.
 */
public class CameraConnectionCommand {

    private final CameraConnectionCommandType mCommandType;

    private Camera mCamera;

    public CameraConnectionCommand(CameraConnectionCommandType commandType) {
        mCommandType = commandType;
    }

    public CameraConnectionCommandType getCommandType() {
        return mCommandType;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }
}
