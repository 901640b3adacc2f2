/*
 * Abstracts where the RateMyApp state is loaded from and saved to.
 */
package com.obsatro.malibu.ratemyapp;

public interface RateMyAppProvider {

    RateMyApp getRateMyApp();

    void storeRateMyApp(RateMyApp data);

}
