/*
 * Finds the highest GPS speed, in m/s, across all highlights of a story session, reading only the
 * first GPS record of each sensor sample. It starts at 0, so the result is 0 when no speed can be
 * read, and negative speeds never win. Speed strings that cannot be parsed are logged and skipped.
 */
package com.obsatro.malibu.mystory.creator.overlay.speed;

import android.text.TextUtils;

import com.obsatro.camera.api.model.GpsActionData;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorData;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;

public class SpeedOverlayUtil {

    public static double getMaxSpeedForSession(MyStorySession session) {
            double maxSpeed = 0;

            for (MyStorySessionItem item : session.getMyStoryItemList()) {
                Highlight highlight = item.getHighlight();
                // Highlights without sensor data add nothing.
                if (highlight.getSensorDataCollection() != null) {
                    for (SensorData sensorData : highlight.getSensorDataCollection().getSensorDataList()) {
                        if (sensorData.getGps() != null && sensorData.getGps().size() > 0) {
                            // Only the first GPS entry of each sample is considered.
                            GpsActionData gpsData = sensorData.getGps().get(0);
                            if (!TextUtils.isEmpty(gpsData.getSpeedMps())) {
                                try {
                                    double speed = Double.parseDouble(gpsData.getSpeedMps());
                                    if (speed > maxSpeed) {
                                        maxSpeed = speed;
                                    }
                                } catch (NumberFormatException nfe) {
                                    // A bad value is logged and skipped, so the scan goes on with
                                    // the remaining samples.
                                    Logger.exception(new Throwable("NFE in getting max speed: " + nfe.getMessage()));
                                }
                            }

                        }
                    }
                }
            }
        return maxSpeed;
    }

}
