package com.obsatro.camera.api.model;

/**
 * The camera's Wi-Fi settings, as the camera reports them.
 */
public class WifiSettings {
}
