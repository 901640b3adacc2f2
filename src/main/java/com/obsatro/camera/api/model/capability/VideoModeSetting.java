/*
 * Holds, for one resolution of a video mode, the frame rates, fields of view, slow-motion factors
 * and intervals the camera offers, filled by Gson from the JSON keys named on each field. Every
 * list starts empty, so a key missing from the JSON leaves an empty list rather than null.
 */
package com.obsatro.camera.api.model.capability;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What a video mode offers at one resolution: frame rates, fields of view, slow-motion factors
 * and intervals.
 */
public class VideoModeSetting {

    /**
     * Has no initial value, so it stays null when the JSON has no resolution key.
     */
    @SerializedName("resolution")
    private Resolution mResolution;
    @SerializedName("field_of_views")
    private ArrayList<String> mFieldOfViews = new ArrayList<>();
    @SerializedName("framerates")
    private List<Framerate> mFramerates = new ArrayList<>();
    @SerializedName("slow_motion_factors")
    private List<Integer> mSlowMotionFactors = new ArrayList<>();
    @SerializedName("intervals")
    private List<Integer> mIntervals = new ArrayList<>();

    public Resolution getResolution() {
        return mResolution;
    }

    public ArrayList<String> getFieldOfViews() {
        return mFieldOfViews;
    }

    public List<Framerate> getFramerates() {
        return mFramerates;
    }

    public List<Integer> getSlowMotionFactors() {
        return mSlowMotionFactors;
    }

    public List<Integer> getIntervals() {
        return mIntervals;
    }
}
