package com.obsatro.camera.command;

/**
 * Posted to get the number of highlights synced from the camera, answered with a HighlightsCountEvent.
 */
public class GetHighlightsCountCommand {
}
