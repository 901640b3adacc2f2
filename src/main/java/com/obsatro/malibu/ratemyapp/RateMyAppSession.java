/*
 * Updates the rating-prompt counters. Each method loads the current RateMyApp from the provider,
 * changes it and stores it back, so nothing is cached between calls. A counter stops counting once
 * the app is rated, once rate time is set, or when that counter is at 10. Rate time is set when
 * the thresholds below are reached.
 */
package com.obsatro.malibu.ratemyapp;

import com.obsatro.logger.Logger;

public class RateMyAppSession {

    private static final String TAG = "RateMyAppSession";
    private RateMyAppProvider mRateMyAppProvider;

    private static final int TRIGGER_LEVEL_1 = 5;
    private static final int TRIGGER_LEVEL_2 = 10;

    public RateMyAppSession(RateMyAppProvider provider) {
        mRateMyAppProvider = provider;
    }

    public void incrementNumOfConnections() {

        RateMyApp session = mRateMyAppProvider.getRateMyApp();

        int connections = session.getNumOfConnections();
        int shares = session.getNumOfShares();
        boolean isAppRated = session.isAppRated();
        boolean isRateTime = session.isRateTime();


        // Example: connections rise from 4 to 5 with shares at 6, so rate time is set. With shares
        // at 3 it stays false until shares later rise to 5, which incrementNumOfShares checks from
        // its side. The second clause only fires when this counter reaches 10 while the other is
        // exactly 10.
        if ((connections != TRIGGER_LEVEL_2) && !isAppRated && !isRateTime) {

            connections++;

            session.setNumOfConnections(connections);

            if ((connections == TRIGGER_LEVEL_1 && shares >= TRIGGER_LEVEL_1)
                    || (connections == TRIGGER_LEVEL_2 && shares == TRIGGER_LEVEL_2)) {
                session.setIfRateTime(true);
            }

            mRateMyAppProvider.storeRateMyApp(session);
            Logger.info(TAG, "incrementNumOfConnections = " + connections
                    + " " + "isRateTime = " + session.isRateTime());
        }

    }

    public void incrementNumOfShares() {
        RateMyApp session = mRateMyAppProvider.getRateMyApp();

        int connections = session.getNumOfConnections();
        int shares = session.getNumOfShares();
        boolean isAppRated = session.isAppRated();
        boolean isRateTime = session.isRateTime();

        // Mirror of incrementNumOfConnections, with the roles of the two counters swapped.
        if ((shares != TRIGGER_LEVEL_2) && !isAppRated && !isRateTime) {

            shares++;

            session.setNumOfShares(shares);

            if ((shares == TRIGGER_LEVEL_1 && connections >= TRIGGER_LEVEL_1)
                    || (shares == TRIGGER_LEVEL_2 && connections == TRIGGER_LEVEL_2)) {
                session.setIfRateTime(true);
            }

            mRateMyAppProvider.storeRateMyApp(session);
            Logger.info(TAG, "incrementNumOfShares = " + shares
                    + " " + "isRateTime = " + session.isRateTime());
        }
    }


    public void setAppIsRated() {
        RateMyApp session = mRateMyAppProvider.getRateMyApp();

        session.setAppIsRated(true);
        mRateMyAppProvider.storeRateMyApp(session);
    }


    public boolean isAppRated() {
        RateMyApp session = mRateMyAppProvider.getRateMyApp();
        return session.isAppRated();
    }

    /**
     * Setting false lets both increment methods count again, provided the app is not marked rated.
     */
    public void setIsRateTime(boolean isRateTime) {
        RateMyApp session = mRateMyAppProvider.getRateMyApp();
        session.setIfRateTime(isRateTime);
        mRateMyAppProvider.storeRateMyApp(session);
    }


    public boolean isRateTime() {
        RateMyApp session = mRateMyAppProvider.getRateMyApp();
        return session.isRateTime();
    }
}
