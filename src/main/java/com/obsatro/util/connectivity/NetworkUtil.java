package com.obsatro.util.connectivity;

import android.app.job.JobInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the phone's network may be used, by the app's data-setting values:
 * {@link #WIFI_OR_MOBILE} (1) or {@link #WIFI_ONLY} (2).
 */
public final class NetworkUtil {
    public static final int WIFI_OR_MOBILE = 1;
    public static final int WIFI_ONLY = 2;

    private NetworkUtil() {
    }

    /**
     * True when a network is connected that the preference allows; a roaming network never is.
     */
    public static boolean isUsableConnection(Context context, int networkPreference) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected() || networkInfo.isRoaming()) {
            return false;
        }
        return networkPreference != WIFI_ONLY || networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedOnWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The JobScheduler network constraint for a data-setting value.
     */
    public static int getJobInfoNetworkType(int networkSetting) {
        return networkSetting == WIFI_ONLY ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
