package com.obsatro.camera.command;

/**
 * Posted to get the number of videos synced from the camera, answered with a VideosCountEvent.
 */
public class GetVideosCountCommand {
}
