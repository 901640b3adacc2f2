/*
 * Base broadcast receiver for connectivity changes. For a CONNECTIVITY_ACTION broadcast it asks
 * NetworkUtil whether the current connection is usable under the subclass's network preference,
 * and only then calls onConnectionAvailable. Other actions and unusable connections are ignored.
 */
package com.obsatro.malibu.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obsatro.logger.Logger;
import com.obsatro.util.connectivity.NetworkUtil;

public abstract class AbstractNetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetChangeRec";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG,
                "onReceive:instance:" + this + ":context:" + context + ":intent:" + intent.getAction());

        if ((intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (NetworkUtil.isUsableConnection(context, getNetworkPreference())) {
                onConnectionAvailable(context);
            }

        }
    }

    protected abstract void onConnectionAvailable(Context context);

    /**
     * The returned value is passed unchanged to NetworkUtil.isUsableConnection on every
     * connectivity broadcast.
     */
    protected abstract int getNetworkPreference();

}
