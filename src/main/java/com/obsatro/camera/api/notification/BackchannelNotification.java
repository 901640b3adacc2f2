package com.obsatro.camera.api.notification;

/**
 * Defines an interface for a BackchannelNotification object. Backchannel objects transmitted by the camera provide the client with information about the
 * camera itself, the files in the camera, or events that might occur.
 */
public interface BackchannelNotification
{
    /**
     * Returns the type of backchannel notification.
     * @return the Type of the notification.
     */
    BackchannelNotificationType getNotificationType();
}
