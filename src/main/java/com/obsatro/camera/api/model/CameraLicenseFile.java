package com.obsatro.camera.api.model;

/**
 * The camera's open-source licence page (HTML).
 */
public class CameraLicenseFile {

    private final byte[] mBytes;

    public CameraLicenseFile(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
