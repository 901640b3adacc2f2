/*
 * Holds a camera's settings in mutable form: camera, Wi-Fi, scene, video mode and image mode. It
 * is built either as a copy of another Settings or from a single video or image mode. Those
 * single-mode constructors leave every other field null. A scene the source cannot supply is
 * stored as null, so this object's scene getter never throws, although it declares the exception.
 */
package com.obsatro.malibu.model;

import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.model.CameraSettings;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.WifiSettings;

public class BanditSettings implements Settings {

    private CameraSettings mCameraSettings;
    private WifiSettings mWifiSettings;
    private Scene mScene;

    private VideoMode mVideoMode;
    private ImageMode mImageMode;

    /**
     * Copies the source's references without copying the objects they point to, so later changes
     * to those objects are seen through both.
     */
    public BanditSettings(Settings settings) {
        mCameraSettings = settings.getCameraSettings();
        mWifiSettings = settings.getWifiSettings();
        mVideoMode = settings.getVideoMode();
        mImageMode = settings.getImageMode();

        try {
            mScene = settings.getSceneSettings();
        } catch (NotSupportedException nse) {
            mScene = null;
        }
    }

    public BanditSettings(VideoMode videoMode) {
        mVideoMode = videoMode;
    }

    public BanditSettings(ImageMode imageMode) {
        mImageMode = imageMode;
    }

    @Override
    public CameraSettings getCameraSettings() {
        return mCameraSettings;
    }

    @Override
    public WifiSettings getWifiSettings() {
        return mWifiSettings;
    }

    @Override
    public VideoMode getVideoMode() {
        return mVideoMode;
    }

    @Override
    public ImageMode getImageMode() {
        return mImageMode;
    }

    @Override
    public Scene getSceneSettings() throws NotSupportedException {
        return mScene;
    }

    public void setImageMode(ImageMode imageMode) {
        mImageMode = imageMode;
    }

    public void setVideoMode(VideoMode videoMode) {
        mVideoMode = videoMode;
    }

    public void setSceneSettings(Scene scene) {
        mScene = scene;
    }
}
