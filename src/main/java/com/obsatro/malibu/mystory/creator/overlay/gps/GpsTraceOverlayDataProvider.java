package com.obsatro.malibu.mystory.creator.overlay.gps;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;

import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * Handles data processing that is needed to get the map from Gpx data that represents geo points sorted from start to end.
 */

public class GpsTraceOverlayDataProvider implements OverlayDataProvider<GeoCoordinate> {

    /**
     * Times up to 35 ms before zero are still served from the map.
     */
    private static final int START_DELTA_TOLERANCE = -35000; //35ms in PTS_UNIT form (microseconds)
    private static final String TAG = "GpsTraceOverlayDataProvider";
    private Bitmap mGpsTraceOverlayBitmap;
    private TreeMap<Integer, GeoCoordinate> mGpsDataMap;
    private int mHighlightColor;
    private GpsTraceOverlayAnimator mGpsTraceOverlayAnimator;
    private int mTraceAnimationType;
    /**
     * Cache of the last returned position. It starts with the -1000 sentinels, which are what an
     * early request receives before any lookup.
     */
    private GeoCoordinate mPreviousGeoCoordinate = new GeoCoordinate();
    private GpsTraceBitmapCreator mBitmapCreator;

    /**
     * Constructor.
     *
     * @param gpsData                OverlayData provider needs to be initialized with gps data
     * @param highlightColor         the highlight color
     * @param gpsTraceOverlayAnimator the animator for the gps trace
     * @param traceAnimationType      Fade type animation for the trace
     */
    public GpsTraceOverlayDataProvider(TreeMap<Integer, GeoCoordinate> gpsData, int highlightColor,
                                       GpsTraceOverlayAnimator gpsTraceOverlayAnimator, @GpsTraceOverlayAnimator.Type int traceAnimationType) {

        this.mGpsDataMap = gpsData;
        this.mHighlightColor = highlightColor;
        this.mGpsTraceOverlayAnimator = gpsTraceOverlayAnimator;
        mTraceAnimationType = traceAnimationType;
    }

    /**
     * sets up the gps trace overlay bitmap to be drawn
     * @param currentTrace trace to be created as bitmap
     * @param lineColor color for the line
     * @param outlineColor color for the outline
     */
    public void setOverlayBitmap(GpsTrace currentTrace, @ColorInt int lineColor, @ColorInt int outlineColor) {
        // A new creator per call, so its paths do not carry over from an earlier trace.
        mBitmapCreator = new GpsTraceBitmapCreator(currentTrace, lineColor, outlineColor);
        mGpsTraceOverlayBitmap = mBitmapCreator.createGpsTraceBitmap();
    }

    @Override
    public GeoCoordinate getMinValue() {
        return null;
    }

    @Override
    public GeoCoordinate getMaxValue() {
        return null;
    }


    /*
     * This method will iterate through a treeMap and returns location as GeoCoordinate interpolated for the current
     * presentation time.
     * */
    @Override
    public GeoCoordinate getValue(long currentPts) {

        //It is possible that an PTS is sometimes requested before the actual IN of the first item in the tree list.
        //In those cases just return the mPreviousGeoCoordinate value (uninitialized values) or the last correct value
        if (currentPts < START_DELTA_TOLERANCE) {
            // This shared instance is overwritten by later calls.
            return mPreviousGeoCoordinate;
        }

        // Microseconds to milliseconds, truncating toward zero. An int holds at most about 24.8
        // days of milliseconds.
        int currentPtsMs = (int) (currentPts / 1000);
        // Map keys are compared as milliseconds.
        Map.Entry<Integer, GeoCoordinate> floorEntry = mGpsDataMap.floorEntry(currentPtsMs);
        Map.Entry<Integer, GeoCoordinate> ceilingEntry = mGpsDataMap.ceilingEntry(currentPtsMs);
        GeoCoordinate floorGpsGeoCoordinate = null;
        GeoCoordinate ceilGpsGeoCoordinate = null;
        GeoCoordinate currentGeoCoordinate;

        if (floorEntry != null) {
            floorGpsGeoCoordinate = floorEntry.getValue();
        }
        if (ceilingEntry != null) {
            ceilGpsGeoCoordinate = ceilingEntry.getValue();
        }

        // With an empty map, the floor entry is also null and this branch throws
        // NullPointerException.
        if (ceilingEntry == null) {
            /* We have no entry at or after the current time.
             * In this case we need to plot the last available data from the tree map.
              * */
            mPreviousGeoCoordinate.latitude = floorGpsGeoCoordinate.latitude;
            mPreviousGeoCoordinate.longitude = floorGpsGeoCoordinate.longitude;
            mPreviousGeoCoordinate.courseMadeGood = floorGpsGeoCoordinate.courseMadeGood;
            // Returns the map's own instance, not a copy.
            return floorGpsGeoCoordinate;
        }
        if (floorEntry == null) {
            /* If you don't find any entry in the treemap for data request in this case it means that new track
            * did not start yet in the gps data map. In this case we return the first value which is in the map.
            */
            mPreviousGeoCoordinate.latitude = ceilGpsGeoCoordinate.latitude;
            mPreviousGeoCoordinate.longitude = ceilGpsGeoCoordinate.longitude;
            mPreviousGeoCoordinate.courseMadeGood = ceilGpsGeoCoordinate.courseMadeGood;
            // Returns the map's own instance, not a copy.
            return ceilGpsGeoCoordinate;
        } /* Find 2 data points from the treemap and based on their timestamps, calculate the interpolated data
         * for the requested presentation time.
         * */
        int floorTimeStamp = floorEntry.getKey();
        int ceilTimeStamp = ceilingEntry.getKey();

        double longitudeDifference = ceilGpsGeoCoordinate.longitude - floorGpsGeoCoordinate.longitude;
        double latitudeDifference = ceilGpsGeoCoordinate.latitude - floorGpsGeoCoordinate.latitude;
        double courseMadeGoodDifference = ceilGpsGeoCoordinate.courseMadeGood - floorGpsGeoCoordinate.courseMadeGood;
        // Take the shorter way round the circle when the heading crosses north.
        if (courseMadeGoodDifference > 180.0) {
            courseMadeGoodDifference -= 360.0;
        } else if (courseMadeGoodDifference < -180.0) {
            courseMadeGoodDifference += 360.0;
        }
        double slopeLongitude = 0.0;
        double slopeLatitude = 0.0;
        double slopeCourseMadeGood = 0.0;
        double currentLongitude;
        double currentLatitude;
        double currentCourseMadeGood;
        // An exact key match makes floor and ceiling the same entry. The difference is then 0, the
        // slopes stay 0, and the result is that point.
        int timeDifference = ceilTimeStamp - floorTimeStamp;

        if (timeDifference > 0) { // protect against 0 dividers
            slopeLongitude = longitudeDifference / timeDifference;
            slopeLatitude = latitudeDifference / timeDifference;
            slopeCourseMadeGood = courseMadeGoodDifference / timeDifference;
        }
        // Linear interpolation. Example: latitude 52.0 at 1000 ms and 52.1 at 2000 ms gives 52.025
        // at 1250 ms.
        currentLongitude = floorGpsGeoCoordinate.longitude + (currentPtsMs - floorTimeStamp) * slopeLongitude;
        currentLatitude = floorGpsGeoCoordinate.latitude + (currentPtsMs - floorTimeStamp) * slopeLatitude;
        currentCourseMadeGood = floorGpsGeoCoordinate.courseMadeGood + (currentPtsMs - floorTimeStamp) * slopeCourseMadeGood;

        mPreviousGeoCoordinate.latitude = currentLatitude;
        mPreviousGeoCoordinate.longitude = currentLongitude;
        mPreviousGeoCoordinate.courseMadeGood = currentCourseMadeGood;

        // A fresh instance here, unlike the boundary branches above.
        currentGeoCoordinate = new GeoCoordinate(currentLatitude, currentLongitude, currentCourseMadeGood);

        return currentGeoCoordinate;
    }


    public int getHighlightColor() {
        return mHighlightColor;
    }

    public GpsTraceOverlayAnimator getGpsTraceOverlayAnimator() {
        return mGpsTraceOverlayAnimator;
    }

    public int getTraceAnimationType() {
        return mTraceAnimationType;
    }

    public Bitmap getGpsTraceOverlayBitmap() {
        return mGpsTraceOverlayBitmap;
    }

    /**
     *
     * @return x from longitude.
     */
    public double getXFromLongitude(double longitude) {
        // Valid only after setOverlayBitmap. The value excludes padding and uses the scale of the
        // default 512 px bitmap.
        return mBitmapCreator.getXFromLongitude(longitude);
    }

    /**
     *
     * @return y from latitude.
     */
    public double getYFromLatitude(double latitude) {
        return mBitmapCreator.getYFromLatitude(latitude);
    }
}
