package com.obsatro.camera.api.model;

import java.util.Date;

/**
 * A file on the camera, or a group of them, as the library lists it. getType is 0 for a video, 1
 * for an image, 2 for a highlight, 3 for a burst session and 4 for a continuous session.
 */
public interface CameraFile extends Comparable<CameraFile> {

    int getType();

    boolean isValid();

    String getFileIdentifier();

    String getComparableId();

    String getKeyForFiltering();

    Date getDateCreated();

    String toJsonString();
}
