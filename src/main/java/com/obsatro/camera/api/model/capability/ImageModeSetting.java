package com.obsatro.camera.api.model.capability;

import com.google.gson.annotations.SerializedName;

/**
 * What a photo mode offers: a resolution with its photo count, duration and interval.
 */
public class ImageModeSetting {

    @SerializedName("resolution")
    private String mResolution;
    @SerializedName("count")
    private int mCount;
    @SerializedName("duration_secs")
    private int mDurationSecs;
    @SerializedName("interval_secs")
    private int mIntervalSecs;

    public String getResolution() {
        return mResolution;
    }

    public int getCount() {
        return mCount;
    }

    public int getDurationSecs() {
        return mDurationSecs;
    }

    public int getIntervalSecs() {
        return mIntervalSecs;
    }
}
