/*
 * Holds one video mode's six values: mode, resolution, framerate, field of view, interval and
 * slow-motion rate. The VideoMode getters read them back. Each field carries a Gson name, so the
 * object maps to JSON keys such as "interval_secs". The private constructor leaves creation to the
 * Builder and to Gson. Equality and hashing both cover all six values.
 */
package com.obsatro.malibu.model;

import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;

import java.util.Arrays;

/**
 * A video mode the user picked in the settings list, built with {@link Builder}. It equals any
 * VideoMode with the same values, whatever its class, so it can be compared with the camera's.
 */
public class BanditVideoMode implements VideoMode {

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
     * Private, so outside this class an instance comes only from Builder or by reflection, as Gson
     * does.
     */
    private BanditVideoMode() {
    }

    @Override
    public Video.Mode getMode() {
        return mMode;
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
        // Mode, resolution and framerate are compared by reference. Field of view uses equals,
        // with both null counting as equal. The two ints compare by value.
        return mMode == other.getMode() && mResolution == other.getResolution()
                && mFramerate == other.getFramerate()
                && (mFieldOfView == null ? other.getFieldOfView() == null : mFieldOfView.equals(other.getFieldOfView()))
                && mIntervalSecs == other.getIntervalSecs() && mSlowMotionRate == other.getSlowMotionRate();
    }

    @Override
    public int hashCode() {
        // Hashes the same six values that equals compares, with the ints boxed, so two equal
        // BanditVideoModes get equal hashes.
        return Arrays.hashCode(new Object[] {mMode, mResolution, mFramerate, mFieldOfView, mIntervalSecs, mSlowMotionRate});
    }

    /**
     * Builds a BanditVideoMode; values not given stay null or 0.
     */
    public static class Builder {

        /**
         * One instance per Builder, filled in place by each setter.
         */
        private final BanditVideoMode mVideoMode = new BanditVideoMode();

        public Builder videoMode(Video.Mode mode) {
            mVideoMode.mMode = mode;
            return this;
        }

        public Builder resolution(Resolution resolution) {
            mVideoMode.mResolution = resolution;
            return this;
        }

        public Builder framerate(Framerate framerate) {
            mVideoMode.mFramerate = framerate;
            return this;
        }

        public Builder fieldOfView(String fieldOfView) {
            mVideoMode.mFieldOfView = fieldOfView;
            return this;
        }

        public Builder intervalSecs(int intervalSecs) {
            mVideoMode.mIntervalSecs = intervalSecs;
            return this;
        }

        public Builder slowMotionRate(int slowMotionRate) {
            mVideoMode.mSlowMotionRate = slowMotionRate;
            return this;
        }

        public BanditVideoMode build() {
            // Returns that same instance on every call, so a setter called after build changes the
            // object already handed out.
            return mVideoMode;
        }
    }
}
