/*
 * Response event with no payload; it only passes the request state and response code to its base
 * class.
 */
package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

public class FirmwareUpgradeStatus extends AbstractCameraApiResponseEvent {
    public FirmwareUpgradeStatus(State state, int responseCode) {
        super(state, responseCode);
    }
}
