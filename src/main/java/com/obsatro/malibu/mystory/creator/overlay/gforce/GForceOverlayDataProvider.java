package com.obsatro.malibu.mystory.creator.overlay.gforce;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates {@link Float} G Force values for a certain timestamp ({@code pts} if not specified otherwise).
 * Given a {@code pts}, this value is retrieved based on linear interpolation between 'floor' and 'ceil' G Force values,
 * which are obtained for the given timestamp ({@code mGForceDataMap} should be used for this case).
 * If the G Force value has not been found (i.e.: the given {@code pts} is before the first value, or is after the last value), the closest existing value is returned.
 */
public class GForceOverlayDataProvider implements OverlayDataProvider<Float> {

    private static final String TAG = GForceOverlayDataProvider.class.getSimpleName();

    /**
     * Keys are presentation times in milliseconds and values are G-Force magnitudes.
     */
    TreeMap<Integer, Double> mGForceDataMap;

    /**
     * Details of the min and max G Force values:
     * {@code mMinGForce} and {@code mMaxGForce} hold the rounded limit values that were set.
     */
    private float mMaxGForce;
    /**
     * Both limits read as 0 until their setters are called.
     */
    private float mMinGForce = 0;

    /**
     * Creates a new instance and sets the G Force data.
     *
     * @param gForceDataMap The {@code TreeMap} containing the G Force at each {@code pts}.
     */
    public GForceOverlayDataProvider(TreeMap<Integer, Double> gForceDataMap) {
        mGForceDataMap = gForceDataMap;
    }

    @Override
    public Float getValue(long presentationTimeMicroseconds) {
        Float value;

        // Microseconds truncate to whole milliseconds to match the map keys: 2,000,500 µs gives
        // 2000 ms.
        final int currentPts = (int) (presentationTimeMicroseconds / 1000L);

        Map.Entry<Integer, Double> floorEntry = mGForceDataMap.floorEntry(currentPts);
        Map.Entry<Integer, Double> ceilEntry = mGForceDataMap.ceilingEntry(currentPts);

        double startGForceForPts = (floorEntry != null) ? floorEntry.getValue() : -1.0;
        double endGForceForPts = (ceilEntry != null) ? ceilEntry.getValue() : -1.0;

        // Outside the key range the nearest end value is held, rounded like every other result.
        if (ceilEntry == null) {
            value = roundGForce(startGForceForPts);
        } else if (floorEntry == null) {
            value = roundGForce(endGForceForPts);
        } else {
            int startTimeForPts = floorEntry.getKey();
            int endTimeForPts = ceilEntry.getKey();

            double deltaGForce = endGForceForPts - startGForceForPts;
            int deltaTime = endTimeForPts - startTimeForPts;
            double deltaGForcePerMillisecond = 0;

            // On an exact key hit, floor and ceiling are the same entry, so the zero slope returns
            // the stored value.
            if (deltaTime > 0) {
                deltaGForcePerMillisecond = deltaGForce / deltaTime;
            }

            // Example: 0.5 at 1000 ms and 1.5 at 2000 ms give 1.0 at 1500 ms.
            double gForce = startGForceForPts + (currentPts - startTimeForPts) * deltaGForcePerMillisecond;
            value = roundGForce(gForce);
        }

        return value;
    }

    @Override
    public Float getMaxValue() {
        return mMaxGForce;
    }

    @Override
    public Float getMinValue() {
        return mMinGForce;
    }

    public void setMaxValue(double maxGForce) {
        this.mMaxGForce = roundGForce(maxGForce);
    }

    public void setMinValue(double minGForce) {
        this.mMinGForce = roundGForce(minGForce);
    }

    /**
     * Round the G Force value to the second decimal(2 digits after the comma)
     *
     * @param gForceValue       The G Force value
     * @return Rounded G Force value
     */
    private float roundGForce(double gForceValue) {
        // Rounds the decimal form of the double half up, so 1.005 becomes 1.01.
        return BigDecimal.valueOf(gForceValue).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }



}
