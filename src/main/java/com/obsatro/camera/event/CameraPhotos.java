/*
 * Carries a list of images plus two flags. One says whether the fetch succeeded and is fixed at
 * construction; the other says whether the list was updated, starts false and is set later.
 */
package com.obsatro.camera.event;

import com.obsatro.camera.api.model.Image;

import java.util.ArrayList;

public class CameraPhotos {

    private ArrayList<Image> mImageList;

    private boolean mIsSuccessful;

    private boolean mIsUpdated;

    public CameraPhotos(ArrayList<Image> imageList, boolean isSuccessful) {
        mImageList = imageList;
        mIsSuccessful = isSuccessful;
    }

    public ArrayList<Image> getImageList() {
        return mImageList;
    }

    public void setUpdated(boolean isUpdated) {
        // The guard only skips writing the same value again, so the result matches a plain
        // assignment.
        if (mIsUpdated != isUpdated) {
            mIsUpdated = isUpdated;
        }
    }

    public boolean isUpdated() {
        return mIsUpdated;
    }

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

}
