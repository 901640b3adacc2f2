/*
 * Stores RateMyApp state through MalibuSharedPreferences, so every RateMyAppSession built with
 * this provider reads and writes the same saved state.
 */
package com.obsatro.malibu.ratemyapp;

import com.obsatro.malibu.util.MalibuSharedPreferences;

public class SharedPrefsRateMyAppProvider implements RateMyAppProvider {

    @Override
    public RateMyApp getRateMyApp() {
        return MalibuSharedPreferences.getRateMyApp();
    }

    @Override
    public void storeRateMyApp(RateMyApp data) {
        MalibuSharedPreferences.updateRateMyApp(data);
    }

}
