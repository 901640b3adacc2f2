package com.obsatro.camera.api.model.capability;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds only string constants. The parameter names below are sent to the endpoint exactly as
 * written, so they must match what the camera expects.
 */
public class Sensor
{
    /**
     * Accelerometer
     */
    public static final String ACCELEROMETER = "accel";
    /**
     * Magnetometer
     */
    public static final String MAGNETOMETER = "magnet";
    /**
     * Gyroscope
     */
    public static final String GYROSCOPE = "gyro";
    /**
     * Global navigation satellite system
     */
    public static final String GNSS = "gnss";
    /**
     * Barometer
     */
    public static final String BAROMETER = "pressure";
    /**
     * Temperature sensor
     */
    public static final String TEMPERATURE = "temp";
    /**
     * Heart rate sensor
     */
    public static final String HEART_RATE = "heart_rate";
    /**
     * Cadence sensor
     */
    public static final String CADENCE = "cadence";

    /**
     * Name of the endpoint parameter used for specifying the length (in seconds) of the sensor data to retrieve.
     */
    public static final String LENGTH_PARAM_NAME = "length_secs";
    /**
     * Name of the endpoint parameter used for specifying the offset (in seconds) for the sensor data to retrieve.
     */
    public static final String OFFSET_PARAM_NAME = "offset_secs";
    /**
     * Name of the endpoint parameter used for specifying the filter to be applied for the sensor data to retrieve.
     */
    public static final String FILTER_PARAM_NAME = "filter";

    /**
     * SOURCE retention drops this annotation at compile time, so it serves only compile-time
     * checks and is never visible by reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * Also source-only. No filter values are defined in this class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Filter {}
}
