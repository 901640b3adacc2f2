/*
 * Event posted on the EventBus after an ephemeris download is handled. It carries whether the file
 * was copied into app storage and the EphemerisType ordinal it belongs to.
 */
package com.obsatro.malibu.update.ephemeris;

public class EphemerisDownloadCompletedEvent
{
    private final boolean mSuccess;

    private int mEphemerisType;

    public EphemerisDownloadCompletedEvent(boolean success, int ephemerisType)
    {
        mSuccess = success;
        mEphemerisType = ephemerisType;
    }

    public boolean isSuccess()
    {
        return mSuccess;
    }

    public int getEphemerisType() {
        return mEphemerisType;
    }
}
