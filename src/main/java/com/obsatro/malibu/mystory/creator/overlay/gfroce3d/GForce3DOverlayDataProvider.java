package com.obsatro.malibu.mystory.creator.overlay.gfroce3d;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * Creates {@link GForce3DOverlayData} G Force values for a certain timestamp ({@code pts} if not specified otherwise).
 * Given a {@code pts}, each coordinate is retrieved based on linear interpolation between 'floor' and 'ceil' G Force values,
 * which are obtained for the given timestamp ({@code mGForceDataMap} should be used for this case).
 * If the G Force value has not been found (i.e.: the given {@code pts} is before the first value, or is after the last value), the closest existing value is returned.
 */
public class GForce3DOverlayDataProvider implements OverlayDataProvider<GForce3DOverlayData> {

    private static final String TAG = "GForceOverlayDataProvider";

    /**
     * Keys are presentation times in milliseconds. Each value holds three coordinates, and each is
     * interpolated separately.
     */
    private TreeMap<Integer, GForce3DOverlayData> mGForceDataMap;

    /**
     * Both stay null until their setters are called; nothing here derives them from the data.
     */
    private GForce3DOverlayData mGForce3DOverlayDataMaximum;
    private GForce3DOverlayData mGForce3DOverlayDataMinimum;

    /**
     * Creates a new instance and sets the G Force data.
     *
     * @param gForceDataMap The {@code TreeMap} containing the G Force at each {@code pts}.
     */
    public GForce3DOverlayDataProvider(TreeMap<Integer, GForce3DOverlayData> gForceDataMap) {
        mGForceDataMap = gForceDataMap;
    }

    @Override
    public GForce3DOverlayData getValue(long presentationTimeMicroseconds) {
        GForce3DOverlayData gForceValue;

        // Microseconds truncate to whole milliseconds to match the map keys.
        final int currentPts = (int) (presentationTimeMicroseconds / 1000L);

        Map.Entry<Integer, GForce3DOverlayData> floorEntry = mGForceDataMap.floorEntry(currentPts);
        Map.Entry<Integer, GForce3DOverlayData> ceilEntry = mGForceDataMap.ceilingEntry(currentPts);

        GForce3DOverlayData startGForceForPts = (floorEntry != null) ? floorEntry.getValue() : null;
        GForce3DOverlayData endGForceForPts = (ceilEntry != null) ? ceilEntry.getValue() : null;

        // Outside the key range the stored end object itself is returned, not a new one. An empty
        // map yields null.
        if (ceilEntry == null) {
            gForceValue = startGForceForPts;
        } else if (floorEntry == null) {
            gForceValue = endGForceForPts;
        } else {
            int startTimeForPts = floorEntry.getKey();
            int endTimeForPts = ceilEntry.getKey();

            // Shared by all three axes. It is 0 on an exact key hit, which leaves every slope at 0
            // and reproduces the stored coordinates.
            int deltaTime = endTimeForPts - startTimeForPts;

            float deltaGForce = endGForceForPts.getCoordinateX() - startGForceForPts.getCoordinateX();
            float deltaGForcePerMillisecond = 0;

            if (deltaTime > 0) {
                deltaGForcePerMillisecond = deltaGForce / deltaTime;
            }

            // Example: x of 2 at 1000 ms and 4 at 2000 ms gives 3 at 1500 ms. The arithmetic stays
            // in float and is not rounded.
            float gForceX = startGForceForPts.getCoordinateX() + (currentPts - startTimeForPts) * deltaGForcePerMillisecond;

            deltaGForce = endGForceForPts.getCoordinateY() - startGForceForPts.getCoordinateY();
            // Reset before each axis so that a zero deltaTime cannot reuse the previous axis's
            // slope.
            deltaGForcePerMillisecond = 0;

            if (deltaTime > 0) {
                deltaGForcePerMillisecond = deltaGForce / deltaTime;
            }

            float gForceY = startGForceForPts.getCoordinateY() + (currentPts - startTimeForPts) * deltaGForcePerMillisecond;

            deltaGForce = endGForceForPts.getCoordinateZ() - startGForceForPts.getCoordinateZ();
            deltaGForcePerMillisecond = 0;

            if (deltaTime > 0) {
                deltaGForcePerMillisecond = deltaGForce / deltaTime;
            }

            float gForceZ = startGForceForPts.getCoordinateZ() + (currentPts - startTimeForPts) * deltaGForcePerMillisecond;

            // Interpolated results are always a new object, unlike the boundary cases.
            gForceValue = new GForce3DOverlayData(gForceX, gForceY, gForceZ);
        }

        return gForceValue;
    }

    @Override
    public GForce3DOverlayData getMaxValue() {
        return mGForce3DOverlayDataMaximum;
    }

    @Override
    public GForce3DOverlayData getMinValue() {
        return mGForce3DOverlayDataMinimum;
    }

    public void setMaxValue(GForce3DOverlayData maxGForce) {
        mGForce3DOverlayDataMaximum = maxGForce;
    }

    public void setMinimumValue(GForce3DOverlayData minimumGForce) {
        mGForce3DOverlayDataMinimum = minimumGForce;
    }

}
