package com.obsatro.camera.connection;

/**
 * What a {@link CameraConnectionCommand} asks CameraService to do.
 */
public enum CameraConnectionCommandType {
    CONNECT, DISCONNECT;
}
