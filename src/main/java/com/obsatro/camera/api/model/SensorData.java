package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One sensor sample at an offset in the original video: accelerometer triples (x, y, z), GPS
 * fixes and heart-rate values (unsigned bytes).
 */
public class SensorData {

    @SerializedName("offset_millisecs")
    private int mOffsetMillisecs;
    @SerializedName("accel")
    private List<List<Float>> mAccelerometer;
    @SerializedName("gnss")
    private List<GpsActionData> mGps;
    @SerializedName("heart_rate")
    private byte[] mHeartRate;

    public List<List<Float>> getAccelerometer() {
        return mAccelerometer;
    }

    public List<GpsActionData> getGps() {
        return mGps;
    }

    public byte[] getHeartRate() {
        return mHeartRate;
    }

    public int getOffsetMillisecs() {
        return mOffsetMillisecs;
    }
}
