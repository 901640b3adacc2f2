/*
 * Holds the rating-prompt state (share and connection counters plus the rate-time and
 * already-rated flags) and converts it to and from JSON with Gson for storage.
 */
package com.obsatro.malibu.ratemyapp;

import com.google.gson.Gson;

/*
Rate threshold is met if:

1. one counter reaches 5 while the other is at least 5,
or

2. number of connections == 10 && number of shares == 10
 */


public class RateMyApp {

    private int mNumOfShares;
    private int mNumOfConnections;
    /**
     * Set by RateMyAppSession when a threshold is reached; while it is true the session stops
     * counting.
     */
    private boolean mIsRateTime;
    private boolean mIsAppRated;

    public int getNumOfShares() {
        return mNumOfShares;
    }

    public void setNumOfShares(int numOfShares) {
        this.mNumOfShares = numOfShares;
    }

    public int getNumOfConnections() {
        return mNumOfConnections;
    }

    public void setNumOfConnections(int numOfConnections) {
        this.mNumOfConnections = numOfConnections;
    }


    public boolean isRateTime() {
        return mIsRateTime;
    }

    public void setIfRateTime(boolean threshold) {
        this.mIsRateTime = threshold;
    }

    public void setAppIsRated(boolean IsAppRated) {
        this.mIsAppRated = IsAppRated;
    }

    public boolean isAppRated() {
        return mIsAppRated;
    }

    /**
     * Gson fills fields by reflection, so any field absent from the JSON keeps its default of 0 or
     * false.
     */
    public static RateMyApp fromJsonString(String jsonString) {
        return new Gson().fromJson(jsonString, RateMyApp.class);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object object) {
        // Equality compares the Gson output of both objects, so two instances are equal when all
        // four fields match.
        return object != null
                && object instanceof RateMyApp
                && this.toJsonString().equals(((RateMyApp) object).toJsonString());
    }
}
