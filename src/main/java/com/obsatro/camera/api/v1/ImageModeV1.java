/*
 * Holds a photo mode: its mode, resolution string, count, duration and interval. Gson fills it
 * through the empty constructor when reading, and the copy constructor turns any other ImageMode
 * into this class before it is written out. equals and hashCode both run over the same five
 * values, with a missing mode counted as UNKNOWN.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;

import java.util.Arrays;

/**
 * A photo mode as camera API version 1 reads and writes it. It equals any ImageMode with the same
 * values, so two replies of the camera can be compared.
 */
public class ImageModeV1 implements ImageMode {

    @SerializedName("mode")
    private Image.Mode mMode;
    @SerializedName("resolution")
    private String mResolution;
    @SerializedName("count")
    private int mCount;
    @SerializedName("duration_secs")
    private int mDurationSecs;
    @SerializedName("interval_secs")
    private int mIntervalSecs;

    /**
     * Used by Gson; keys missing from the JSON stay null or 0.
     */
    public ImageModeV1() {
    }

    /**
     * Copies any photo mode, to send it to the camera.
     */
    public ImageModeV1(ImageMode imageMode) {
        mMode = imageMode.getMode();
        mResolution = imageMode.getResolution();
        mCount = imageMode.getCount();
        mDurationSecs = imageMode.getDurationSecs();
        mIntervalSecs = imageMode.getIntervalSecs();
    }

    @Override
    public Image.Mode getMode() {
        // A missing or unknown mode reads as UNKNOWN, so a null mode and UNKNOWN compare equal.
        return mMode != null ? mMode : Image.Mode.UNKNOWN;
    }

    @Override
    public String getResolution() {
        return mResolution;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getDurationSecs() {
        return mDurationSecs;
    }

    @Override
    public int getIntervalSecs() {
        return mIntervalSecs;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ImageMode)) {
            return false;
        }
        ImageMode other = (ImageMode) object;
        // Reads the other side through its getters, so this class can equal a different ImageMode
        // implementation; two null resolutions count as equal.
        return getMode() == other.getMode()
                && (mResolution == null ? other.getResolution() == null : mResolution.equals(other.getResolution()))
                && mCount == other.getCount() && mDurationSecs == other.getDurationSecs()
                && mIntervalSecs == other.getIntervalSecs();
    }

    @Override
    public int hashCode() {
        // Hashes the same five values equals compares, through getMode() so a null mode hashes
        // like UNKNOWN and equal objects keep equal hashes.
        return Arrays.hashCode(new Object[] {getMode(), mResolution, mCount, mDurationSecs, mIntervalSecs});
    }
}
