/*
 * Decides whether a Wi-Fi scan result is a camera: its capabilities must contain PSK and its SSID
 * must pass Camera.isValidCameraName.
 */
package com.obsatro.camera.discovery;

import com.obsatro.camera.model.Camera;
import com.obsatro.camera.wifi.WifiScanResult;

public class WifiDiscoveryFilter {

    private static final String TAG = "WifiDiscoveryFilter";
    
    public static boolean isScannedDeviceCamera(WifiScanResult result) {
        return result.getCapabilities().contains("PSK") &&
                Camera.isValidCameraName(result.getSsid());
    }
}
