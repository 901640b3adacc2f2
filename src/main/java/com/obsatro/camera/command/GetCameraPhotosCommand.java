package com.obsatro.camera.command;

/**
 * Posted to get the camera's photos: CameraService has them synced and posted as CameraPhotos.
 */
public class GetCameraPhotosCommand {
}
