package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.SensorDataCollection;

/**
 * Notify the application about the sensor data associated with a requested action.
 * 
 */
public class ActionDataEvent extends AbstractCameraApiResponseEvent {
    /**
     * State and response code are held by AbstractCameraApiResponseEvent; this class adds only the
     * ids and the sensor data.
     */
    private SensorDataCollection mSensorData;
    private String mVideoId;
    private String mTagId;

    /**
     * Notify the application about the sensor data associated with the action requested from the application.
     * 
     * @param videoId
     *            video camera id
     * @param tagId
     *            tag camera id
     * @param sensorData
     *            the collections of sensor data associated with the requested action
     * @param state
     *            the request state
     * @param responseCode
     *            the camera http response code
     */
    public ActionDataEvent(String videoId, String tagId, SensorDataCollection sensorData, State state,
            int responseCode) {
        // The argument order, ids first and then sensor data, differs from the field order. Values
        // are stored as given and null is not rejected.
        super(state, responseCode);
        this.mSensorData = sensorData;
        this.mVideoId = videoId;
        this.mTagId = tagId;
    }

    /**
     * Returns the sensor data associated with the requested action.
     * 
     * @return the sensor data associated with the requested action
     */
    public SensorDataCollection getSensorData() {
        return mSensorData;
    }

    /**
     * Returns the video camera id.
     * 
     * @return the video camera id
     */
    public String getVideoId() {
        return mVideoId;
    }

    /**
     * Returns the tag camera id.
     * 
     * @return the tag camera id
     */
    public String getTagId() {
        return mTagId;
    }
}
