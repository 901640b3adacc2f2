/*
 * Holds the firmware reply as read from JSON: the current and pending versions as strings, plus
 * each version split into major, minor, revision and build numbers.
 */
package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The camera's current firmware version and the pending one (all zero when none is pending).
 */
public class Firmware {

    /**
     * Kept exactly as the camera sends it; nothing here checks that it matches the numeric parts
     * below.
     */
    @SerializedName("current")
    private String mCurrent;
    @SerializedName("pending")
    private String mPending;
    @SerializedName("major")
    private int mMajor;
    @SerializedName("minor")
    private int mMinor;
    @SerializedName("revision")
    private int mRevision;
    @SerializedName("build")
    private int mBuild;
    /**
     * The pending parts are plain ints, so a missing key reads as 0, the same as a reply with no
     * pending update.
     */
    @SerializedName("pending_major")
    private int mPendingMajor;
    @SerializedName("pending_minor")
    private int mPendingMinor;
    @SerializedName("pending_revision")
    private int mPendingRevision;
    @SerializedName("pending_build")
    private int mPendingBuild;

    public String getCurrent() {
        return mCurrent;
    }

    public String getPending() {
        return mPending;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRevision() {
        return mRevision;
    }

    public int getBuild() {
        return mBuild;
    }

    public int getPendingMajor() {
        return mPendingMajor;
    }

    public int getPendingMinor() {
        return mPendingMinor;
    }

    public int getPendingRevision() {
        return mPendingRevision;
    }

    public int getPendingBuild() {
        return mPendingBuild;
    }
}
