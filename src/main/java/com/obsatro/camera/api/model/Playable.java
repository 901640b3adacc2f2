package com.obsatro.camera.api.model;

/**
 * A stretch of a video on the camera that the preview can play: the video's id, where the stretch
 * starts in it and how long it lasts.
 */
public interface Playable extends Cloneable {

    String getPlayableId();

    float getStartOffsetSecs();

    float getDurationSecs();

    boolean isMuted();

    Playable clone() throws CloneNotSupportedException;
}
