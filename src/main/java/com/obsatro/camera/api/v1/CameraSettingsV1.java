/*
 * Holds the camera section of the settings reply as Gson fills it. The optional flags are Boolean
 * objects, so a missing key stays null, and their getters turn that null into a
 * NotSupportedException naming the key. gps_enabled is a primitive and simply reads false when
 * absent.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.model.CameraSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's own settings as camera API version 1 describes them; a setting the camera lacks
 * is left out.
 */
public class CameraSettingsV1 implements CameraSettings {

    @SerializedName("serial_number")
    private String mSerialNumber;
    @SerializedName("gps_enabled")
    private boolean mGpsEnabled;
    @SerializedName("external_mic_enabled")
    private Boolean mExternalMicEnabled;
    @SerializedName("image_rotation_enabled")
    private Boolean mImageRotationEnabled;
    @SerializedName("supported_settings")
    private List<Integer> mSupportedSettings = new ArrayList<>();

    @Override
    public String getCameraSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public boolean isGpsEnabled() {
        return mGpsEnabled;
    }

    @Override
    public boolean isExternalMicEnabled() throws NotSupportedException {
        if (mExternalMicEnabled == null) {
            throw new NotSupportedException("external_mic_enabled");
        }
        return mExternalMicEnabled;
    }

    @Override
    public boolean isImageRotationEnabled() throws NotSupportedException {
        if (mImageRotationEnabled == null) {
            throw new NotSupportedException("image_rotation_enabled");
        }
        return mImageRotationEnabled;
    }

    @Override
    public boolean isSettingSupported(int settingId) {
        // A null list, from an explicit JSON null, counts as supporting nothing. The int argument
        // is boxed, so contains matches by Integer value: 7 is found in [3, 7].
        return mSupportedSettings != null && mSupportedSettings.contains(settingId);
    }
}
