/*
 * Scans the sensor data of every highlight in a My Story session to derive accelerometer limits.
 * For each SensorData only the first accelerometer sample is read, and only when it holds exactly
 * three values (lateral, longitudinal, upward); all three scanners skip other samples the same
 * way. The methods are static and share no state, so they can be called in any order.
 */
package com.obsatro.malibu.mystory.creator.overlay.gforce;

import android.support.annotation.NonNull;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.camera.api.model.SensorDataCollection;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;

import java.util.List;

public class AccelerometerUtil {

    /**
     * Required size of an accelerometer sample; samples of any other size are ignored rather than
     * rejected.
     */
    public static final int G_FORCE_AXIS_COUNT = 3;

    /**
     * Get maximum G-Force for all tags of a My Story session.
     *
     * @param myStorySession The My Story session
     * @return The max G-Force
     */
    public static double getMaxGForceForSession(MyStorySession myStorySession) {
        // Starts at 0, so a session with no items or no valid samples yields 0; a magnitude is
        // never negative, so any valid sample can raise it.
        double maxGForceInTags = 0;

        for (MyStorySessionItem myStorySessionItem : myStorySession.getMyStoryItemList()) {
            final Highlight myStorySessionHightlightItem = myStorySessionItem.getHighlight();

            // Highlights without a sensor data collection contribute nothing.
            if (myStorySessionHightlightItem.getSensorDataCollection() != null) {
                for (SensorData sensorData : myStorySessionHightlightItem.getSensorDataCollection().getSensorDataList()) {
                    if (sensorData.getAccelerometer() != null && sensorData.getAccelerometer().size() > 0) {
                        // Only the first entry of the accelerometer list is used; any later
                        // entries in the same SensorData are not read.
                        final List<Float> accelerometerData = sensorData.getAccelerometer().get(0);
                        if (accelerometerData.size() == G_FORCE_AXIS_COUNT) {
                            // For a sample of (600, 800, 0) this gives sqrt(360000 + 640000) /
                            // 1000 = 1.0.
                            final double gForce = getGForceFromAccelerometerData(accelerometerData.get(0), accelerometerData.get(1), accelerometerData.get(2));
                            if (gForce > maxGForceInTags) {
                                maxGForceInTags = gForce;
                            }
                        }
                    }
                }
            }
        }

        return maxGForceInTags;
    }


    /**
     * Returns a new four-element array filled with the same sample filter as
     * getMaxGForceForSession. All slots start at 0, so with no positive upward value slot 2 stays
     * 0, with no negative one slot 3 stays 0, and an empty session returns all zeros.
     */
    public static float[] getLimitValues(MyStorySession sessionContent) {

        // [0] max absolute lateral, [1] max absolute longitudinal, [2] max positive upward, [3] min negative upward
        float[] limitValues = new float[4];

        for (MyStorySessionItem myStorySessionItem : sessionContent.getMyStoryItemList()) {
            final Highlight myStorySessionHightlightItem = myStorySessionItem.getHighlight();

            if (myStorySessionHightlightItem.getSensorDataCollection() != null) {
                for (SensorData sensorData : myStorySessionHightlightItem.getSensorDataCollection().getSensorDataList()) {
                    if (sensorData.getAccelerometer() != null && sensorData.getAccelerometer().size() > 0) {
                        final List<Float> accelerometerData = sensorData.getAccelerometer().get(0);
                        if (accelerometerData.size() == G_FORCE_AXIS_COUNT) {
                            // Sign is dropped for the two horizontal axes, so -1200 and 1200 both
                            // raise slot 0 to 1200.
                            float lateralValue = Math.abs(accelerometerData.get(0));
                            if (lateralValue > limitValues[0]) {
                                limitValues[0] = lateralValue;
                            }

                            float longitudinalValue = Math.abs(accelerometerData.get(1));
                            if (longitudinalValue > limitValues[1]) {
                                limitValues[1] = longitudinalValue;
                            }

                            float upwardValue = accelerometerData.get(2);
                            // Upward and downward are tracked separately: slot 2 keeps the largest
                            // positive value and slot 3 the most negative, so -300 then -500
                            // leaves -500.
                            if (upwardValue > 0 && upwardValue > limitValues[2]) {
                                limitValues[2] = upwardValue;
                            }
                            if (upwardValue < 0 && upwardValue < limitValues[3]) {
                                limitValues[3] = upwardValue;
                            }
                        }
                    }
                }
            }
        }

        return limitValues;
    }

    /**
     * Check if G-Force data are collected for a session or not.
     *
     * @param sensorDataCollection The sensor data collection of a session
     * @return <code>true</code> if data are available, <code>false</code> otherwise.
     */
    public static boolean isGForceDataAvailable(@NonNull SensorDataCollection sensorDataCollection) {

        boolean hasData = false;

        // Stops at the first valid sample; an empty list, or one with no three-value sample,
        // returns false.
        for (SensorData sensorData : sensorDataCollection.getSensorDataList()) {
            if (sensorData.getAccelerometer() != null && sensorData.getAccelerometer().size() > 0) {
                final List<Float> accelerometerData = sensorData.getAccelerometer().get(0);
                if (accelerometerData.size() == AccelerometerUtil.G_FORCE_AXIS_COUNT) {
                    hasData = true;
                    break;
                }
            }
        }

        return hasData;
    }

    /**
     * Convert accelerometer data to G-Force value.
     *
     * @param lateralAccelerometer          Lateral accelerometer value
     * @param longitudinalAccelerometer     Longitudinal accelerometer value
     * @param gravityDirectionAccelerometer Gravity direction accelerometer value
     * @return The G-Force value
     */
    public static double getGForceFromAccelerometerData(float lateralAccelerometer, float longitudinalAccelerometer, float gravityDirectionAccelerometer) {
        // The squares and their sum are computed in float and only widened to double for the
        // square root, giving the vector length in the sample's own units.
        double result = Math.sqrt(lateralAccelerometer * lateralAccelerometer + longitudinalAccelerometer * longitudinalAccelerometer + gravityDirectionAccelerometer * gravityDirectionAccelerometer);

        // scale the magnitude down to the G-Force value
        return result / 1000;
    }
}
