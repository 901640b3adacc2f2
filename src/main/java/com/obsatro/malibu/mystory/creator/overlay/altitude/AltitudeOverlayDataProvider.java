package com.obsatro.malibu.mystory.creator.overlay.altitude;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.util.MeasurementsConverter;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates {@link Float} altitude values for a certain timestamp ({@code pts} if not specified otherwise).
 * Given a {@code pts}, this value is retrieved based on linear interpolation between 'floor' and 'ceil' altitude values,
 * which are obtained for the given timestamp ({@code mAltitudeDataMap} should be used for this case).
 * If the altitude value has not been found (i.e.: the given {@code pts} is before the first value, or is after the last value), the closest existing value is returned.
 */
public class AltitudeOverlayDataProvider implements OverlayDataProvider<Float> {

    private static final String TAG = AltitudeOverlayDataProvider.class.getSimpleName();

    /**
     * Keys are presentation times in milliseconds and values are altitudes in meters. The floor
     * and ceiling lookups depend on the map keeping its keys sorted.
     */
    TreeMap<Integer, Double> mAltitudeDataMap;

    /**
     * Details: {@code mMinAltitude} and {@code mMaxAltitude} hold the limit values in the selected altitude unit.
     * So, if the imperial unit is used, the given altitude value in meters is converted to feet before being
     * placed in {@code mMaxAltitude} or {@code mMinAltitude}.
     */
    private float mMaxAltitude;
    private float mMinAltitude;

    /**
     * Set only in the constructor. It decides whether values and limits are reported in feet
     * instead of meters.
     */
    private boolean mIsImperialUnit;

    /**
     * Creates a new instance of the Altitude OverlayDataProvider without altitude data.
     */
    public AltitudeOverlayDataProvider() {
        // default constructor
    }

    /**
     * Creates a new instance and sets the altitude data.
     *
     * @param altitudeDataMap The {@code TreeMap} containing the altitudes at each {@code pts}.  The altitude data must be in metric unit.
     * @param isImperialUnit  Whether the returned values are converted to feet.
     */
    public AltitudeOverlayDataProvider(TreeMap<Integer, Double> altitudeDataMap, boolean isImperialUnit) {
        mAltitudeDataMap = altitudeDataMap;
        this.mIsImperialUnit = isImperialUnit;
    }

    @Override
    public Float getValue(long presentationTimeMicroseconds) {
        Float value;

        // Microseconds become whole milliseconds to match the map keys, truncating the remainder:
        // 1,500,999 µs gives 1500 ms.
        final int currentPts = (int) (presentationTimeMicroseconds / 1000L);

        Map.Entry<Integer, Double> floorEntry = mAltitudeDataMap.floorEntry(currentPts);
        Map.Entry<Integer, Double> ceilEntry = mAltitudeDataMap.ceilingEntry(currentPts);

        double startAltitudeForPts = (floorEntry != null) ? floorEntry.getValue() : -1E0;
        double endAltitudeForPts = (ceilEntry != null) ? ceilEntry.getValue() : -1E0;

        // Past the last key only the floor entry exists, so the last altitude is held.
        if (ceilEntry == null) {
            if (mIsImperialUnit) {
                startAltitudeForPts = MeasurementsConverter.convertMetersToFeet(startAltitudeForPts);
            }
            value = BigDecimal.valueOf(startAltitudeForPts).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        } else if (floorEntry == null) {
            if (mIsImperialUnit) {
                endAltitudeForPts = MeasurementsConverter.convertMetersToFeet(endAltitudeForPts);
            }
            value = BigDecimal.valueOf(endAltitudeForPts).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            int startTimeForPts = floorEntry.getKey();
            int endTimeForPts = ceilEntry.getKey();

            double deltaAltitude = endAltitudeForPts - startAltitudeForPts;
            int deltaTime = endTimeForPts - startTimeForPts;
            double deltaAltitudePerMillisecond = 0;

            // On an exact key hit, floor and ceiling are the same entry. The slope stays 0 and the
            // stored altitude comes back unchanged.
            if (deltaTime > 0) {
                deltaAltitudePerMillisecond = deltaAltitude / deltaTime;
            }

            // Example: 100 m at 1000 ms and 120 m at 2000 ms give 110 m at 1500 ms.
            double altitude = startAltitudeForPts + (currentPts - startTimeForPts) * deltaAltitudePerMillisecond;
            // Conversion happens after interpolating, so the map data stays in meters.
            if (mIsImperialUnit) {
                altitude = MeasurementsConverter.convertMetersToFeet(altitude);
            }
            // Rounds the decimal form of the double half up to one decimal: 123.45 becomes 123.5.
            value = BigDecimal.valueOf(altitude).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        return value;
    }

    @Override
    public Float getMaxValue() {
        return mMaxAltitude;
    }

    @Override
    public Float getMinValue() {
        return mMinAltitude;
    }

    /**
     * Takes meters and stores the limit in the reporting unit. Unlike getValue, it does not round.
     */
    public void setMaxValue(double maxAltitude) {
        this.mMaxAltitude = BigDecimal.valueOf(mIsImperialUnit ? MeasurementsConverter.convertMetersToFeet(maxAltitude) : maxAltitude).floatValue();
    }

    public void setMinValue(double minAltitude) {
        this.mMinAltitude = BigDecimal.valueOf(mIsImperialUnit ? MeasurementsConverter.convertMetersToFeet(minAltitude) : minAltitude).floatValue();
    }

    public boolean isImperialUnit() {
        return mIsImperialUnit;
    }

}
