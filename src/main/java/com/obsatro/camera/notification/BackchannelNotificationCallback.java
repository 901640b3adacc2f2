/*
 * Callback with a single method through which a BackchannelNotification object is delivered.
 */
package com.obsatro.camera.notification;

import com.obsatro.camera.api.notification.BackchannelNotification;

public interface BackchannelNotificationCallback {
    void onNotificationReceived(BackchannelNotification notification);
}
