package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

import java.util.Date;

/**
 * Notify the application about the camera time being set.
 * 
 */
public class CameraTimeSetEvent extends AbstractCameraApiResponseEvent {

    /**
     * Holds the Date that was sent to the camera, not a time read back. The same mutable Date
     * reference is kept, so caller changes show here.
     */
    private Date mSetDate;

    /**
     * Event class create on setting camera time action.
     * 
     * @param date
     *            the date to which camera was set.
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public CameraTimeSetEvent(Date date, State state, int responseCode) {
        super(state, responseCode);
        mSetDate = date;
    }

    /**
     * Returns date command sent to camera while performing set camera to
     * specific date and time action.
     * 
     * @return Date object which was sent to camera. Camera calculates time
     *         difference with its internal clock and this calculated difference
     *         is added to internal camera time. This event doesn't provide user
     *         with up to date camera time. To get up to date camera time,
     *         execute getCameraTime command.
     */
    public Date getDate() {
        return mSetDate;
    }
}
