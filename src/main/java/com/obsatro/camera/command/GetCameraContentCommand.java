package com.obsatro.camera.command;

/**
 * Posted to get the camera's videos and highlights: CameraService has them synced and posted as CameraVideos and CameraHighlights.
 */
public class GetCameraContentCommand {
}
