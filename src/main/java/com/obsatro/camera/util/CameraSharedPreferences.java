/*
 * Stores the last connected camera as an encrypted string in secure shared preferences, converting
 * it through Camera's toString and fromString.
 */
package com.obsatro.camera.util;

import android.support.annotation.Nullable;

import com.obsatro.camera.model.Camera;
import com.obsatro.util.security.SecureSharedPreferences;

public class CameraSharedPreferences {

    protected static final String CONNECTED_CAMERA = "connectedCamera";

    private CameraSharedPreferences() {

    }

    public static Camera getLastConnectedCamera() {
        return Camera.fromString(SecureSharedPreferences.getInstance().getDecryptedString(CONNECTED_CAMERA, null));
    }

    /**
     * Passing null stores a null string, which getLastConnectedCamera later passes to
     * Camera.fromString.
     */
    public static void setLastConnectedCamera(@Nullable Camera camera) {
        String cameraString = camera != null ? camera.toString() : null;
        SecureSharedPreferences.getInstance().edit().putEncryptedString(CONNECTED_CAMERA, cameraString).apply();
    }
}
