package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.RecordingStatus;

/**
 * Notify the application that recording has started. It provides the recording status object.
 * 
 */
public class RecordingStartedEvent extends AbstractCameraApiResponseEvent {

    /**
     * It carries the same RecordingStatus type as RecordingStatusEvent; receivers can tell the two
     * apart only by event class.
     */
    private RecordingStatus mRecordStatus;

    /**
     * Notify the application that recording has started.
     * 
     * @param recordingStatus
     *            the recording status
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public RecordingStartedEvent(RecordingStatus recordingStatus, State state, int responseCode) {
        super(state, responseCode);
        this.mRecordStatus = recordingStatus;
    }

    /**
     * Returns recording status describing the current recording status.
     * 
     * @return recording status describing the current recording status
     */
    public RecordingStatus getRecordingStatus() {
        return mRecordStatus;
    }
}
