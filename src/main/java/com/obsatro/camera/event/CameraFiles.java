/*
 * Wraps a list of camera files with a changed flag that stays false until setChanged is called;
 * the list is stored and returned by reference.
 */
package com.obsatro.camera.event;

import com.obsatro.camera.api.model.CameraFile;

import java.util.ArrayList;

public class CameraFiles {

    private ArrayList<CameraFile> mCameraFileList;

    private boolean mChanged;

    public CameraFiles(ArrayList<CameraFile> list) {
        mCameraFileList = list;
    }

    public ArrayList<CameraFile> getCameraFileList() {
        return mCameraFileList;
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void setChanged(boolean isChanged) {
        mChanged = isChanged;
    }

}
