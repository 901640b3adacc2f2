/*
 * Starts registration work when the base network receiver reports a connection, with
 * NetworkUtil.WIFI_ONLY as its network preference. Each call of onConnectionAvailable builds fresh
 * service config and data providers and a new RegistrationNetworkHandler, then runs
 * handleNetworkAvailable.
 */
package com.obsatro.malibu.registration;

import android.content.Context;

import com.obsatro.malibu.util.AbstractNetworkChangeReceiver;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;
import com.obsatro.util.connectivity.NetworkUtil;

public class RegistrationNetworkReceiver extends AbstractNetworkChangeReceiver {

    private static final String TAG = "RegNetReceiver";

    private RegistrationNetworkHandler mRegistrationNetworkHandler;

    //region Implementation of AbstractNetworkChangeReceiver
    @Override
    protected void onConnectionAvailable(Context context) {

        final ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
        final RegistrationDataProvider dataProvider = new BanditRegistrationDataProvider();

        // The handler is replaced on every event, so no state carries over from an earlier
        // connection.
        mRegistrationNetworkHandler =
                new RegistrationNetworkHandler(serviceConfigProvider.getServiceConfig(),
                        dataProvider);
        mRegistrationNetworkHandler.handleNetworkAvailable();
    }

    @Override
    protected int getNetworkPreference() {
        return NetworkUtil.WIFI_ONLY;
    }
    //endregion
}
