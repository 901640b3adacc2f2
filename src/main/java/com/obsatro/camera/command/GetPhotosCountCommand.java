package com.obsatro.camera.command;

/**
 * Posted to get the number of photos synced from the camera, answered with a PhotosCountEvent.
 */
public class GetPhotosCountCommand {
}
