package com.obsatro.malibu.model;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;

import java.util.Arrays;

/**
 * A photo mode the user picked in the settings list, built with {@link Builder}. It equals any
 * ImageMode with the same values, whatever its class, so it can be compared with the camera's.
 */
public class BanditImageMode implements ImageMode {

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

    private BanditImageMode() {
    }

    @Override
    public Image.Mode getMode() {
        return mMode;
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
        return mMode == other.getMode()
                && (mResolution == null ? other.getResolution() == null : mResolution.equals(other.getResolution()))
                && mCount == other.getCount() && mDurationSecs == other.getDurationSecs()
                && mIntervalSecs == other.getIntervalSecs();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {mMode, mResolution, mCount, mDurationSecs, mIntervalSecs});
    }

    /**
     * Builds a BanditImageMode; values not given stay null or 0.
     */
    public static class Builder {

        private final BanditImageMode mImageMode = new BanditImageMode();

        public Builder mode(Image.Mode mode) {
            mImageMode.mMode = mode;
            return this;
        }

        public Builder resolution(String resolution) {
            mImageMode.mResolution = resolution;
            return this;
        }

        public Builder intervalSecs(int intervalSecs) {
            mImageMode.mIntervalSecs = intervalSecs;
            return this;
        }

        public Builder durationSecs(int durationSecs) {
            mImageMode.mDurationSecs = durationSecs;
            return this;
        }

        public Builder count(int count) {
            mImageMode.mCount = count;
            return this;
        }

        public BanditImageMode build() {
            return mImageMode;
        }
    }
}
