/*
 * Holds one camera status reply that Gson fills from JSON by the serialized names, exposed through
 * getters only. Most fields are primitives that read as 0 or false when a key is missing, while
 * two optional ones report their absence instead.
 */
package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.NotSupportedException;

import java.util.concurrent.TimeUnit;

/**
 * The camera's status: its ports, battery, storage, GNSS, heart-rate sensor, recording and
 * viewfinder state.
 */
public class CameraStatus {

    @SerializedName("backchannel_port")
    private int mBackchannelPort;
    @SerializedName("viewfinder_streaming_port")
    private int mViewFinderStreamingPort;
    @SerializedName("battery_level_percentage")
    private int mBatteryLevelPercentage;
    /**
     * Starts at -1 so a reply without this key reads as not recording, since Gson only overwrites
     * fields whose keys are present.
     */
    @SerializedName("recording_time_ms")
    private long mRecordingTimeMillis = -1;
    @SerializedName("remaining_time_secs")
    private int mRemainingTime;
    @SerializedName("remaining_photos")
    private int mRemainingPhotos;
    @SerializedName("gnss_fix_available")
    private boolean mGnssFixAvailable;
    /**
     * Boxed so a missing key stays null; getGnssStrengthPct turns that null into a
     * NotSupportedException.
     */
    @SerializedName("gnss_strength_pct")
    private Integer mGnssStrengthPct;
    @SerializedName("heart_rate_sensor_connected")
    private Boolean mHeartRateSensorConnected;
    @SerializedName("recording")
    private boolean mRecording;
    @SerializedName("viewfinder_active")
    private boolean mViewfinderActive;

    public int getBackchannelPort() {
        return mBackchannelPort;
    }

    public int getViewFinderStreamingPort() {
        return mViewFinderStreamingPort;
    }

    public int getBatteryLevelPercentage() {
        return mBatteryLevelPercentage;
    }

    /**
     * @return the time recorded so far in the given unit, or -1 when not recording
     */
    public long getRecordingTime(TimeUnit timeUnit) {
        // Example: 90500 ms asked for in TimeUnit.SECONDS gives 90, as convert truncates; any
        // negative stored value yields -1 rather than a converted negative.
        return mRecordingTimeMillis < 0 ? -1 : timeUnit.convert(mRecordingTimeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the seconds of video that still fit on the memory card
     */
    public int getRemainingTime() {
        return mRemainingTime;
    }

    public int getRemainingPhotos() {
        return mRemainingPhotos;
    }

    public boolean isGnssFixAvailable() {
        return mGnssFixAvailable;
    }

    public int getGnssStrengthPct() throws NotSupportedException {
        // A missing key means the camera lacks the feature, so callers must catch the exception
        // rather than get a default of 0.
        if (mGnssStrengthPct == null) {
            throw new NotSupportedException("gnss_strength_pct");
        }
        return mGnssStrengthPct;
    }

    public boolean isHeartRateSensorConnected() throws NotSupportedException {
        // Checked before unboxing, since returning a null Boolean as boolean would throw a
        // NullPointerException.
        if (mHeartRateSensorConnected == null) {
            throw new NotSupportedException("heart_rate_sensor_connected");
        }
        return mHeartRateSensorConnected;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public boolean isViewfinderActive() {
        return mViewfinderActive;
    }
}
