/*
 * Holds the whole settings reply, one object per section, each read by Gson into the version 1
 * classes. The getters hand the sections out through the general interfaces. Most sections are
 * returned as read and may be null, while a missing scene raises NotSupportedException instead.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.model.CameraSettings;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.WifiSettings;

/**
 * The camera's settings as camera API version 1 describes them; a camera without scenes sends no
 * scene.
 */
public class SettingsV1 implements Settings {

    @SerializedName("camera")
    private CameraSettingsV1 mCameraSettings;
    @SerializedName("wifi")
    private WifiSettings mWifiSettings;
    /**
     * Declared as the V1 classes so Gson knows which classes to build.
     */
    @SerializedName("video_mode")
    private VideoModeV1 mVideoMode;
    @SerializedName("image_mode")
    private ImageModeV1 mImageMode;
    @SerializedName("scene")
    private SceneV1 mScene;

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
        // The scene is the only section checked, so callers must catch NotSupportedException here,
        // while the other getters may just return null.
        if (mScene == null) {
            throw new NotSupportedException("scene");
        }
        return mScene;
    }
}
