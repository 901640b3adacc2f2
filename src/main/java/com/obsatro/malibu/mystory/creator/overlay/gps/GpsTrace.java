/*
 * Collects a route's GPS points in the order they are added and keeps running latitude and
 * longitude bounds alongside them. addGeoCoordinate is the only method that writes, and it drops a
 * point identical to the one before. The getters hand out the live internal objects, so callers
 * see later changes.
 */
package com.obsatro.malibu.mystory.creator.overlay.gps;

import java.util.LinkedList;

/**
 * Handles the gps trace of the current route.
 */
public class GpsTrace {

    private GeoCoordinate mLastGeoCoordinate = new GeoCoordinate();
    private GeoCoordinate mMaxGeoCoordinate = new GeoCoordinate();
    private GeoCoordinate mMinGeoCoordinate = new GeoCoordinate();
    private LinkedList<GeoCoordinate> mPoints = new LinkedList<>();

    /**
     * adds a point to the trace
     *
     * @param geoCoordinate to be added
     */
    public void addGeoCoordinate(GeoCoordinate geoCoordinate) {

        // A point with the same latitude, longitude and course as the previous one is skipped.
        // Before the first add, every field holds -1000, so a real point gets through.
        if (!this.mLastGeoCoordinate.equals(geoCoordinate)) {

            // The first point seeds both bounds, so the comparisons below never start from -1000.
            // This also runs after clearPathCoordinates.
            if (this.mPoints.size() == 0) {
                this.mMinGeoCoordinate.latitude = geoCoordinate.latitude;
                this.mMaxGeoCoordinate.latitude = geoCoordinate.latitude;
                this.mMinGeoCoordinate.longitude = geoCoordinate.longitude;
                this.mMaxGeoCoordinate.longitude = geoCoordinate.longitude;
            }

            if (geoCoordinate.latitude < this.mMinGeoCoordinate.latitude) {
                this.mMinGeoCoordinate.latitude = geoCoordinate.latitude;
            } else if (geoCoordinate.latitude > this.mMaxGeoCoordinate.latitude) {
                this.mMaxGeoCoordinate.latitude = geoCoordinate.latitude;
            }
            if (geoCoordinate.longitude < this.mMinGeoCoordinate.longitude) {
                this.mMinGeoCoordinate.longitude = geoCoordinate.longitude;
            } else if (geoCoordinate.longitude > this.mMaxGeoCoordinate.longitude) {
                this.mMaxGeoCoordinate.longitude = geoCoordinate.longitude;
            }
            mPoints.add(geoCoordinate);
            // Fields are copied rather than storing the reference, so a caller changing its own
            // object later does not alter this one.
            mLastGeoCoordinate.latitude = geoCoordinate.latitude;
            mLastGeoCoordinate.longitude = geoCoordinate.longitude;
            mLastGeoCoordinate.courseMadeGood = geoCoordinate.courseMadeGood;
        }
    }

    /**
     * Only the list is emptied. The bounds and last point keep their old values, so an equal next
     * point is still dropped.
     */
    public void clearPathCoordinates() {
        mPoints.clear();
    }

    public GeoCoordinate getLastGeoCoordinate() {
        return mLastGeoCoordinate;
    }

    public GeoCoordinate getStartGeoCoordinate() {
        // LinkedList.getFirst throws NoSuchElementException when no point has been added.
        return mPoints.getFirst();
    }

    public GeoCoordinate getMaxGeoCoordinate() {
        return mMaxGeoCoordinate;
    }

    public GeoCoordinate getMinGeoCoordinate() {
        return mMinGeoCoordinate;
    }

    /**
     * Example: latitudes 48.1 and 48.3 give 0.2. A trace that has never had a point gives 0, since
     * both bounds are -1000.
     */
    public double getMaxLatitudeDifference() {
        return mMaxGeoCoordinate.latitude - mMinGeoCoordinate.latitude;
    }

    public double getMaxLongitudeDifference() {
        return mMaxGeoCoordinate.longitude - mMinGeoCoordinate.longitude;
    }

    public LinkedList<GeoCoordinate> getGpsTraceGeoCoordinates() {
        return mPoints;
    }
}
