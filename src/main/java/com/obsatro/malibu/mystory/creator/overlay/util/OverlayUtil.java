package com.obsatro.malibu.mystory.creator.overlay.util;

import android.text.TextUtils;

import com.obsatro.camera.api.model.GpsActionData;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mystory.creator.overlay.heartrate.HeartRateOverlayUtil;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;

import java.math.BigDecimal;

/**
 * Overlay helper methods.
 */
public class OverlayUtil {

    /**
     * Round double to 2 decimals
     * @param gForce: double to be round
     * @return: double with 2 decimals.
     */
    public static double roundGForce(double gForce) {
        // BigDecimal.valueOf goes through the double's shortest decimal form, so 1.005 rounds to
        // 1.01 and -1.005 to -1.01, with ties going away from zero.
        return BigDecimal.valueOf(gForce).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Retrieves the maximum altitude for a session from the altitude tags in the telemetry data.
     *
     * @param myStorySession the session
     * @return the max altitude in the session's telemetry data
     */
    public static double getMaxAltitudeForSession(MyStorySession myStorySession) {
        // This starts at the most negative finite double, not Double.MIN_VALUE, which is positive.
        // With no parseable altitude in the session, -Double.MAX_VALUE is returned, so callers
        // must treat it as "no data".
        double maxAltitudeInTags = -Double.MAX_VALUE;

        for (MyStorySessionItem sessionItem : myStorySession.getMyStoryItemList()) {
            Highlight sessionItemHighlight = sessionItem.getHighlight();

            if (sessionItemHighlight.getSensorDataCollection() != null) {
                for (SensorData sensorData : sessionItemHighlight.getSensorDataCollection().getSensorDataList()) {
                    if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                        // Only the first GPS sample of each SensorData entry is looked at.
                        GpsActionData gpsHighResData = sensorData.getGps().get(0);

                        if (!TextUtils.isEmpty(gpsHighResData.getAltitudeMeters())) {
                            try {
                                double altitudeInTag = Double.parseDouble(gpsHighResData.getAltitudeMeters());
                                if(altitudeInTag > maxAltitudeInTags) {
                                    maxAltitudeInTags = altitudeInTag;
                                }
                            } catch (NumberFormatException nfe) {
                                // A malformed altitude is logged and skipped, so one bad tag does
                                // not abort the scan.
                                Logger.exception(new Throwable("NFE in getting max altitude: " + nfe.getMessage()));
                            }
                        }
                    }
                }
            }
        }
        return maxAltitudeInTags;
    }

    /**
     * Retrieves the minimum altitude for a session from the altitude tags in the telemetry data.
     *
     * @param myStorySession the session
     * @return the min altitude in the session's telemetry data
     */
    public static double getMinAltitudeForSession(MyStorySession myStorySession) {
        // With no parseable altitude, Double.MAX_VALUE is returned unchanged.
        double minAltitudeInTags = Double.MAX_VALUE;

        for (MyStorySessionItem sessionItem : myStorySession.getMyStoryItemList()) {
            Highlight sessionItemHighlight = sessionItem.getHighlight();

            if (sessionItemHighlight.getSensorDataCollection() != null) {
                for (SensorData sensorData : sessionItemHighlight.getSensorDataCollection().getSensorDataList()) {
                    if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                        // Only the first GPS sample of each SensorData entry counts.
                        GpsActionData gpsHighResData = sensorData.getGps().get(0);

                        if (!TextUtils.isEmpty(gpsHighResData.getAltitudeMeters())) {
                            try {
                                double altitudeInTag = Double.parseDouble(gpsHighResData.getAltitudeMeters());
                                if (altitudeInTag < minAltitudeInTags) {
                                    minAltitudeInTags = altitudeInTag;

                                }
                            } catch (NumberFormatException nfe) {
                                Logger.exception(new Throwable("NFE in getting min altitude: " + nfe.getMessage()));
                            }
                        }
                    }
                }
            }
        }
        return minAltitudeInTags;
    }

    /**
     * Retrieves the maximum heart rate for a session from the sensor data in the telemetry data.
     *
     * @param myStorySession the session
     * @return the max heart rate in the session's telemetry data
     */
    public static int getMaxHeartRateForSession(MyStorySession myStorySession) {
        // This starts at 0, so a session without heart-rate data returns 0, and readings of 0 or
        // below never change the result.
        int maxHearRateInTags = 0;

        for (MyStorySessionItem sessionItem : myStorySession.getMyStoryItemList()) {
            Highlight sessionItemHighlight = sessionItem.getHighlight();

            if (sessionItemHighlight.getSensorDataCollection() != null) {
                for (SensorData sensorData : sessionItemHighlight.getSensorDataCollection().getSensorDataList()) {
                    if (sensorData.getHeartRate() != null && sensorData.getHeartRate().length > 0) {
                        // Only the first byte of each heart-rate array is used.
                        int heartRateInTag = HeartRateOverlayUtil.convertByteToInt(sensorData.getHeartRate()[0]);
                        if (heartRateInTag > maxHearRateInTags) {
                            maxHearRateInTags = heartRateInTag;
                        }
                    }
                }
            }
        }

        return maxHearRateInTags;
    }

    /**
     * Retrieves the minimum heart rate for a session from the sensor data in the telemetry data.
     *
     * @param myStorySession the session
     * @return the min heart rate in the session's telemetry data
     */
    public static int getMinHeartRateForSession(MyStorySession myStorySession) {
        // 250 is both the start value and a ceiling. A session without readings returns 250, and
        // readings of 250 or more never lower it.
        int minHearRateInTags = 250;

        for (MyStorySessionItem sessionItem : myStorySession.getMyStoryItemList()) {
            Highlight sessionItemHighlight = sessionItem.getHighlight();

            if (sessionItemHighlight.getSensorDataCollection() != null) {
                for (SensorData sensorData : sessionItemHighlight.getSensorDataCollection().getSensorDataList()) {
                    if (sensorData.getHeartRate() != null && sensorData.getHeartRate().length > 0) {
                        int heartRateInTag = HeartRateOverlayUtil.convertByteToInt(sensorData.getHeartRate()[0]);
                        if (heartRateInTag < minHearRateInTags) {
                            minHearRateInTags = heartRateInTag;
                        }
                    }
                }
            }
        }
        return minHearRateInTags;
    }
}
