package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.Firmware;

/**
 * Notify the application about the firmware version.
 * 
 */
public class FirmwareEvent extends AbstractCameraApiResponseEvent {

    /**
     * Stored as passed with no null check; the state and response code belong to
     * AbstractCameraApiResponseEvent.
     */
    private Firmware mFirmware;

    /**
     * Notify the application about the firmware version.
     * 
     * @param firmware the firmware version of the camera
     * @param state the request state
     * @param responseCode the camera http response code
     */
    public FirmwareEvent(Firmware firmware, State state, int responseCode) {
        super(state, responseCode);
        this.mFirmware = firmware;
    }

    /**
     * Returns the firmware version of the camera.
     * 
     * @return the firmware version of the camera
     */
    public Firmware getFirmware() {
        return mFirmware;
    }
}
