package com.obsatro.camera.command;

/**
 * Posted to forget the current camera: CameraService disconnects from it and removes its network.
 */
public class DisconnectCurrentCameraCommand {
}
