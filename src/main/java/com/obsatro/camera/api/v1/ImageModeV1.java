package com.obsatro.camera.api.v1;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;

/**
 * A photo mode as camera API version 1 reads and writes it.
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
}
