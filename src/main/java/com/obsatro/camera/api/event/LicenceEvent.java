package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.CameraLicenseFile;

/**
 * Notify the application about the camera's License file.
 * 
 */
public class LicenceEvent extends AbstractCameraApiResponseEvent {

    /**
     * The license file is stored as passed with no null check; state and response code are kept by
     * the superclass.
     */
    private CameraLicenseFile mCameraLicenseFile;

    /**
     * Notify the application about the camera's License file.
     * 
     * @param licenseFile camera's license file
     * @param state the request state
     * @param responseCode the camera http response code
     */
    public LicenceEvent(CameraLicenseFile licenseFile, State state, int responseCode) {
        super(state, responseCode);
        this.mCameraLicenseFile = licenseFile;
    }

    /**
     * Returns the camera License file.
     * 
     * @return the camera's License file.
     */
    public CameraLicenseFile getCameraLicenseFile() {
        return mCameraLicenseFile;
    }
}
