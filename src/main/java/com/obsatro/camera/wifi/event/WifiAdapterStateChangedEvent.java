/*
 * Carries a Wi-Fi adapter state as an event, converting the raw int to a WifiAdapterState once at
 * construction so the getter returns the typed value.
 */
package com.obsatro.camera.wifi.event;

import com.obsatro.camera.wifi.WifiAdapterState;

public class WifiAdapterStateChangedEvent
{
    WifiAdapterState mWifiAdapterState;

    public WifiAdapterStateChangedEvent(final int wifiState)
    {
        mWifiAdapterState = WifiAdapterState.valueOf(wifiState);
    }

    public WifiAdapterState getWifiAdapterState()
    {
        return mWifiAdapterState;
    }
}
