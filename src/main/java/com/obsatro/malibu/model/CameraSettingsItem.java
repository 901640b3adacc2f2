package com.obsatro.malibu.model;

import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.VideoMode;

/**
 * Describes one camera setting as a list item: title, subtitle, two icon resources, an optional
 * video or image mode or scene, and state flags. Enabled state depends on support. Marking an item
 * unsupported forces it disabled, and setEnabled has no effect while it is unsupported.
 */
public class CameraSettingsItem {

    private String mTitle;
    private String mSubtitle;
    private int mImageResourceEnabled;
    private int mImageResourceDisabled;
    private VideoMode mVideoMode;
    private ImageMode mImageMode;

    private Scene mScene;

    private boolean mIsEnabled = true;
    private boolean mIsSupported = true;
    private boolean mIsCheckable = false;
    private boolean mIsChecked = false;
    private boolean mIsConnected = false;

    /**
     * Leaves the title and subtitle null and both icon resources at 0.
     */
    public CameraSettingsItem() {
    }

    public CameraSettingsItem(String title, String subtitle, int imageResourceEnabled, int imageResourceDisabled) {
        mTitle = title;
        mSubtitle = subtitle;
        mImageResourceEnabled = imageResourceEnabled;
        mImageResourceDisabled = imageResourceDisabled;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String mSubtitle) {
        this.mSubtitle = mSubtitle;
    }

    public int getImageName() {
        // For an unsupported item, mIsEnabled is always false, so this returns the disabled icon.
        return mIsEnabled ? mImageResourceEnabled : mImageResourceDisabled;
    }

    public int getImageNameEnabled() {
        return mImageResourceEnabled;
    }

    public int getImageNameDisabled() {
        return mImageResourceDisabled;
    }

    public VideoMode getVideoMode() {
        return mVideoMode;
    }

    public void setVideoMode(VideoMode videoMode) {
        mVideoMode = videoMode;
    }

    public ImageMode getImageMode() {
        return mImageMode;
    }

    public void setImageMode(ImageMode imageMode) {
        mImageMode = imageMode;
    }

    public void setScene(Scene scene) {mScene = scene; }

    public Scene getScene() { return mScene; }

    /**
     * Ignored while the item is unsupported. The call is not saved for later.
     */
    public void setEnabled(boolean isEnabled) {
        if (mIsSupported) {
            mIsEnabled = isEnabled;
        }
    }

    public boolean isEnabled() {
        return mIsSupported ? mIsEnabled : false;
    }

    /**
     * Making an item supported again does not re-enable it. It stays disabled until
     * setEnabled(true) is called.
     */
    public void setSupported(boolean isSupported) {
        mIsSupported = isSupported;
        if (!mIsSupported) {
            mIsEnabled = false;
        }
    }

    public void setCheckable(boolean isCheckable) {
        mIsCheckable = isCheckable;
    }

    public boolean isCheckable() {
        return mIsCheckable;
    }

    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }
}
