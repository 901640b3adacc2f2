/*
 * Wraps an Android ScanResult and exposes its SSID, BSSID and capabilities string by reading the
 * stored result's public fields directly.
 */
package com.obsatro.camera.wifi;

import android.net.wifi.ScanResult;

public class WifiScanResult
{

    private ScanResult mScanResult;

    public WifiScanResult( ScanResult result )
    {
        mScanResult = result;
    }

    public ScanResult getScanResult()
    {
        return mScanResult;
    }

    public String getSsid()
    {
        return mScanResult.SSID;
    }

    public String getBssid()
    {
        return mScanResult.BSSID;
    }

    public String getCapabilities()
    {
        return mScanResult.capabilities;
    }
}
