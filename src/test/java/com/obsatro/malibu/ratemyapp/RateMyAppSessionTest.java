package com.obsatro.malibu.ratemyapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the rate-my-app prompt: connections (home opened) and shares (stories made)
 * counted in the app's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class RateMyAppSessionTest {
    private final RateMyAppSession mSession = new RateMyAppSession(new SharedPrefsRateMyAppProvider());

    @Test
    public void promptComesAtFiveAndFiveThenAtTenAndTenAndNeverOnceRated() {
        count(5, 4);
        assertFalse(mSession.isRateTime());
        count(0, 1);
        assertTrue(mSession.isRateTime());

        // Shown and answered without rating: counting goes on to ten and ten
        mSession.setIsRateTime(false);
        count(5, 4);
        assertFalse(mSession.isRateTime());
        count(0, 1);
        assertTrue(mSession.isRateTime());

        mSession.setIsRateTime(false);
        mSession.setAppIsRated();
        count(10, 10);
        assertFalse(mSession.isRateTime());
    }

    private void count(int connections, int shares) {
        for (int i = 0; i < connections; i++) {
            mSession.incrementNumOfConnections();
        }
        for (int i = 0; i < shares; i++) {
            mSession.incrementNumOfShares();
        }
    }
}
