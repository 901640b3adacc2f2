package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the camera streams a preview, as it answers a preview start or stop.
 */
public class Preview {

    @SerializedName("active")
    private boolean mActive;

    public boolean isActive() {
        return mActive;
    }
}
