/*
 * Gives the speed to show at a presentation time by linear interpolation between the samples just
 * before and after it (millisecond keys, m/s values), converted to km/h or mph by the unit flag.
 * The min and max are converted when they are set, so the unit flag must be set first; changing it
 * later leaves them in the old unit. The no-argument constructor leaves the map null, so getValue
 * needs the other constructor.
 */
package com.obsatro.malibu.mystory.creator.overlay.speed;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.util.MeasurementsConverter;

import java.util.Map;
import java.util.TreeMap;

public class SpeedOverlayDataProvider implements OverlayDataProvider<Double> {

    private static final String TAG = "SpeedOverlayDataProvider";
    private static final float SECONDS_IN_HOUR = 3600.0f;
    private static final float METERS_IN_KILOMETER = 1000.0f;

    private boolean mIsImperialUnit;
    TreeMap<Integer, Double> mSpeedDataMap;
    double mMaxSpeed;
    double mMinSpeed;

    public SpeedOverlayDataProvider() {
    }

    public SpeedOverlayDataProvider(TreeMap<Integer, Double> speedDataMap, boolean isImperialUnit) {
        mSpeedDataMap = speedDataMap;
        this.mIsImperialUnit = isImperialUnit;
    }

    @Override
    public Double getValue(long pts) {
        // Converts microseconds to milliseconds to match the map keys.
        int currentPtsMillis = (int) (pts / 1000);
        Map.Entry<Integer, Double> firstEntry = mSpeedDataMap.floorEntry(currentPtsMillis);
        Map.Entry<Integer, Double> secondEntry = mSpeedDataMap.ceilingEntry(currentPtsMillis);

        // -1 marks a missing side; with an empty map both sides are missing and the result is -1
        // m/s converted, e.g. -3.6 km/h.
        double firstValue = firstEntry != null? firstEntry.getValue().doubleValue() : -1;
        double secondValue = secondEntry != null? secondEntry.getValue().doubleValue() : -1;

        Double speed;
        // Before the first sample or after the last one, the nearest sample's value is held.
        if (secondEntry == null) {
            //if no second entry return first one
            speed = convertMpsToSpeedInDefaultUnits(firstValue);
        } else if (firstEntry == null) {
            //if no first entry return second one
            speed = convertMpsToSpeedInDefaultUnits(secondValue);
        } else {
            //interpolate values
            int firstPtsMillis = firstEntry.getKey().intValue();
            int secondPtsMillis = secondEntry.getKey().intValue();

            double speedChange = secondValue - firstValue;
            int durationMillis = secondPtsMillis - firstPtsMillis;
            double speedChangePerMillis = 0;
            // An exact key hit makes floor and ceiling the same entry, so the duration is 0, the
            // rate stays 0 and the sample's own value is used.
            if (durationMillis > 0) {
                speedChangePerMillis = speedChange / durationMillis;
            }

            int millisFromFirstEntry = currentPtsMillis - firstPtsMillis;
            // Example: samples 10 m/s at 1000 ms and 20 m/s at 2000 ms with pts 1250 ms give 12.5
            // m/s, which is 45 km/h.
            double currentSpeed = firstValue + speedChangePerMillis * millisFromFirstEntry;

            speed = convertMpsToSpeedInDefaultUnits(currentSpeed);
        }

        return speed;
    }

    public void setImperialUnit(boolean imperialUnit) {
        this.mIsImperialUnit = imperialUnit;
    }

    public boolean isImperialUnit() {
        return mIsImperialUnit;
    }

    public void setMaxValue(double maxSpeed) {
        // Converted when set, using the unit flag at that moment.
        mMaxSpeed =  convertMpsToSpeedInDefaultUnits(maxSpeed);
    }

    public void setMinValue(double minSpeed) {
        mMinSpeed =  convertMpsToSpeedInDefaultUnits(minSpeed);
    }


    @Override
    public Double getMaxValue() {
        return mMaxSpeed;
    }

    @Override
    public Double getMinValue() {
        return mMinSpeed;
    }

    private double convertMpsToKmh(double valueMps) {
        // Example: 10 m/s * 3600 / 1000 = 36 km/h.
        return (valueMps * SECONDS_IN_HOUR) / METERS_IN_KILOMETER;
    }


    private double convertMpsToMilesPerHour(double valueMps) {
        // Passes the m/s value through the kilometre-to-mile conversion, then scales by the same
        // 3600 / 1000 factor as the km/h path.
        double kilometers = valueMps;
        double mph = MeasurementsConverter.converKilometersToMiles(kilometers);
        return (mph * SECONDS_IN_HOUR) / METERS_IN_KILOMETER;
    }

    private double convertMpsToSpeedInDefaultUnits(double valueMps) {
        return mIsImperialUnit ? convertMpsToMilesPerHour(valueMps) : convertMpsToKmh(valueMps);
    }
}
