/*
 * Wraps a list of videos with a changed flag that stays false until setChanged is called; the list
 * reference is stored and returned as given.
 */
package com.obsatro.camera.event;

import com.obsatro.camera.api.model.Video;

import java.util.ArrayList;

public class CameraVideos {

    private ArrayList<Video> mVideoList;

    private boolean mChanged;

    public CameraVideos(ArrayList<Video> videoFileList) {
        mVideoList = videoFileList;
    }

    public ArrayList<Video> getVideoList() {
        return mVideoList;
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void setChanged(boolean isChanged) {
        mChanged = isChanged;
    }

}
