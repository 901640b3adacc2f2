package com.obsatro.malibu.mystory.creator.overlay.gps;

/**
 * Handles the basic geo coordinate functions.
 */
public class GeoCoordinate {

    /**
     * Sentinel that lies outside any valid latitude (-90..90) or longitude (-180..180), so a
     * default coordinate never matches a real fix.
     */
    private static final int UNITIALIZED_DEFAULT_VALUE = -1000;

    public double latitude = UNITIALIZED_DEFAULT_VALUE;
    public double longitude = UNITIALIZED_DEFAULT_VALUE;
    public double courseMadeGood = UNITIALIZED_DEFAULT_VALUE;


    public GeoCoordinate() {

    }

    public GeoCoordinate(double latitude, double longitude, double courseMadeGood) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.courseMadeGood = courseMadeGood;
    }

    /**
     * checks if the value of 2 coordinates is the same.
     *
     * @param obj to be compared
     * @return true if they are the same
     */
    @Override
    public boolean equals(Object obj) {

        boolean result = false;

        if (obj != null && obj instanceof GeoCoordinate) {

            if (this == obj) {
                result = true;
            } else {
                GeoCoordinate geoCoordinate = (GeoCoordinate) obj;

                // Exact double comparison: values that differ only by rounding are unequal, and
                // NaN never equals itself.
                if ((this.longitude == geoCoordinate.longitude)
                        && (this.latitude == geoCoordinate.latitude)
                        && (this.courseMadeGood == geoCoordinate.courseMadeGood)) {
                    result = true;
                }
            }
        }

        return result;
    }
}
