package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the camera is recording, as it answers a recording start or stop.
 */
public class RecordingStatus {

    @SerializedName("recording")
    private boolean mRecording;

    public boolean isRecording() {
        return mRecording;
    }
}
