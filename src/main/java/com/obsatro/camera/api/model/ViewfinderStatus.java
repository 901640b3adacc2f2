package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the camera streams its viewfinder, as it answers a viewfinder start or stop (also with
 * 409, when it already was in that state).
 */
public class ViewfinderStatus {

    @SerializedName("active")
    private boolean mActive;

    public ViewfinderStatus() {
    }

    public ViewfinderStatus(boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }
}
