/*
 * Carries a single total photo count, set once in the constructor.
 */
package com.obsatro.camera.event;

public class PhotosCountEvent {

    int mTotalPhotos;

    public PhotosCountEvent(int totalPhotos) {
        mTotalPhotos = totalPhotos;
    }

    public int getTotalPhotos() {
        return mTotalPhotos;
    }
}
