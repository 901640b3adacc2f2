/*
 * Pairs a resolution with a frame rate and defines equality and hashing over the two, so the pair
 * can be used as a map key.
 */
package com.obsatro.camera.api.model.capability;

import com.google.gson.annotations.SerializedName;

/**
 * A resolution and frame rate pair. Equal pairs are equal, so it serves as a map key.
 */
public class VideoQualitySetting {

    @SerializedName("resolution")
    private Resolution mResolution;
    @SerializedName("framerate")
    private Framerate mFramerate;

    public VideoQualitySetting(Resolution resolution, Framerate framerate) {
        mResolution = resolution;
        mFramerate = framerate;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public Framerate getFramerate() {
        return mFramerate;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VideoQualitySetting)) {
            return false;
        }
        VideoQualitySetting that = (VideoQualitySetting) o;
        // Compares with ==, so two settings are equal only when they hold the very same Resolution
        // and Framerate objects, or nulls in the same places.
        return mResolution == that.mResolution && mFramerate == that.mFramerate;
    }

    @Override
    public int hashCode() {
        // Combines 31 times the resolution's hash with the frame rate's hash, a null counting as
        // 0; hashes 3 and 5 give 98.
        return 31 * (mResolution != null ? mResolution.hashCode() : 0) + (mFramerate != null ? mFramerate.hashCode() : 0);
    }
}
