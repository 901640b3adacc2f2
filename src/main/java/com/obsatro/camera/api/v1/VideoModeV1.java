/*
 * Holds a video mode: its mode, resolution, frame rate, field of view, interval and slow-motion
 * rate. Gson fills it through the empty constructor, and the copy constructor converts any
 * VideoMode before it is sent. equals compares the six values through the other object's getters,
 * and hashCode hashes the same six; both read the mode through getMode.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;

import java.util.Arrays;

/**
 * A video mode as camera API version 1 reads and writes it. It equals any VideoMode with the same
 * values, so two replies of the camera can be compared.
 */
public class VideoModeV1 implements VideoMode {

    @SerializedName("mode")
    private Video.Mode mMode;
    @SerializedName("resolution")
    private Resolution mResolution;
    @SerializedName("framerate")
    private Framerate mFramerate;
    @SerializedName("field_of_view")
    private String mFieldOfView;
    @SerializedName("interval_secs")
    private int mIntervalSecs;
    @SerializedName("slow_motion_rate")
    private int mSlowMotionRate;

    /**
     * Used by Gson; keys missing from the JSON stay null or 0.
     */
    public VideoModeV1() {
    }

    /**
     * Copies any video mode, to send it to the camera.
     */
    public VideoModeV1(VideoMode videoMode) {
        // Copies through getMode(), so copying another VideoModeV1 with no mode stores UNKNOWN
        // rather than null.
        mMode = videoMode.getMode();
        mResolution = videoMode.getResolution();
        mFramerate = videoMode.getFramerate();
        mFieldOfView = videoMode.getFieldOfView();
        mIntervalSecs = videoMode.getIntervalSecs();
        mSlowMotionRate = videoMode.getSlowMotionRate();
    }

    @Override
    public Video.Mode getMode() {
        // A missing or unrecognised mode reads as UNKNOWN.
        return mMode != null ? mMode : Video.Mode.UNKNOWN;
    }

    @Override
    public Resolution getResolution() {
        return mResolution;
    }

    @Override
    public Framerate getFramerate() {
        return mFramerate;
    }

    @Override
    public String getFieldOfView() {
        return mFieldOfView;
    }

    @Override
    public int getIntervalSecs() {
        return mIntervalSecs;
    }

    @Override
    public int getSlowMotionRate() {
        return mSlowMotionRate;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof VideoMode)) {
            return false;
        }
        VideoMode other = (VideoMode) object;
        // Resolution and frame rate are compared with ==, so they match only when the same objects
        // are held or both are null. The field of view uses equals, with two nulls counting as
        // equal.
        return getMode() == other.getMode() && mResolution == other.getResolution()
                && mFramerate == other.getFramerate()
                && (mFieldOfView == null ? other.getFieldOfView() == null : mFieldOfView.equals(other.getFieldOfView()))
                && mIntervalSecs == other.getIntervalSecs() && mSlowMotionRate == other.getSlowMotionRate();
    }

    @Override
    public int hashCode() {
        // Hashes the same six values equals compares, through getMode() so a null mode hashes like
        // UNKNOWN.
        return Arrays.hashCode(new Object[] {getMode(), mResolution, mFramerate, mFieldOfView, mIntervalSecs, mSlowMotionRate});
    }
}
