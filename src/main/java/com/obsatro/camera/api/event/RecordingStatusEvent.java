package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.RecordingStatus;

/**
 * Notify the application about the current recording, charging and idle status.
 * 
 */
public class RecordingStatusEvent extends AbstractCameraApiResponseEvent {
    /**
     * Stored as passed with no null check. The event class, not the payload, separates this from
     * RecordingStartedEvent.
     */
    private RecordingStatus mRecordingStatus;

    /**
     * Notify the application about the current recording, charging and idle status.
     * 
     * @param recordingStatus
     *            the current recording status
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public RecordingStatusEvent(RecordingStatus recordingStatus, State state, int responseCode) {
        super(state, responseCode);
        this.mRecordingStatus = recordingStatus;
    }

    /**
     * Returns the current recording, charging and idle status.
     * 
     * @return the current recording, charging and idle status
     */
    public RecordingStatus getRecordingStatus() {
        return mRecordingStatus;
    }
}
