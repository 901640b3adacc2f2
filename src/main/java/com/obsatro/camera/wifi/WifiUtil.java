package com.obsatro.camera.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi networks, named by their quoted SSID as {@code Camera.getSsid()} gives it.
 */
public final class WifiUtil {

    private WifiUtil() {
    }

    /**
     * True when the phone is on this network and has an address there.
     */
    public static boolean isConnectedToWiFi(Context context, String ssid) {
        WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
        return wifiInfo != null && wifiInfo.getSSID().equals(ssid) && wifiInfo.getIpAddress() != 0;
    }

    public static boolean hasSavedCameraConfiguration(Context context, String ssid) {
        return getConfiguredNetwork(context, ssid) != null;
    }

    /**
     * The phone's saved configuration for this network, or null.
     */
    public static WifiConfiguration getConfiguredNetwork(Context context, String ssid) {
        List<WifiConfiguration> networks = getWifiManager(context).getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (network.SSID != null && network.SSID.equals(ssid)) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * Forgets this network; if the phone is on it, the phone leaves it.
     */
    public static void removeNetwork(Context context, String ssid) {
        WifiConfiguration network = getConfiguredNetwork(context, ssid);
        if (network != null) {
            getWifiManager(context).removeNetwork(network.networkId);
        }
    }

    public static void enableWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
