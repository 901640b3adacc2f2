package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The sensor samples recorded with a video or a highlight.
 */
public class SensorDataCollection {

    @SerializedName("data")
    private List<SensorData> mSensorDataList = new ArrayList<>();

    public List<SensorData> getSensorDataList() {
        return mSensorDataList;
    }
}
