package com.obsatro.malibu.model;

import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoMode;

/**
 * Records whether the camera is in photo or video mode, depending on which constructor ran, along
 * with that mode's object. The field for the other mode stays null.
 */
public class CameraSettingsMode {

    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    private VideoMode mVideoMode;
    private ImageMode mImageMode;
    private int mCurrentMode;

    public CameraSettingsMode(VideoMode videoMode) {
        mVideoMode = videoMode;
        mCurrentMode = VIDEO;
    }

    public CameraSettingsMode(ImageMode imageMode) {
        mImageMode = imageMode;
        mCurrentMode = PHOTO;
    }

    public VideoMode getVideoMode() {
        return mVideoMode;
    }

    public ImageMode getImageMode() {
        return mImageMode;
    }

    public int getMode() {
        return mCurrentMode;
    }

    /**
     * Checks only the object for the current mode. A null mode passed to the constructor makes
     * this throw a NullPointerException.
     */
    public boolean isModeUnknown() {
        return ((mCurrentMode == PHOTO && mImageMode.getMode() == Image.Mode.UNKNOWN)
                || (mCurrentMode == VIDEO && mVideoMode.getMode() == Video.Mode.UNKNOWN));
    }
}
