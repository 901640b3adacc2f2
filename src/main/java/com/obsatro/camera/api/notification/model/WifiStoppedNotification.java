package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to all clients subscribed to it whenever the WiFi has been deactivated.
 */
public interface WifiStoppedNotification extends BackchannelNotification
{
    /**
     * If {@code true} then the WiFi is on else it is off.
     * @return {@code true} if the WiFi is on, {@code false} otherwise
     */
    boolean isWifiActive ();
}
