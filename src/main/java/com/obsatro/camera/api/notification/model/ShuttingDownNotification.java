package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to all connected notification clients when the camera is shutting down.
 */
public interface ShuttingDownNotification extends BackchannelNotification
{
    /**
     * Indicates if shutdown is due to critical temperature.
     * @return {@code true} if shut down by high temperature, {@code false} otherwise
     */
    boolean isOverheating();

    /**
     * Indicate if shutdown is due to critical battery level.
     * @return {@code true} if shut down by critical battery level, {@code false} otherwise
     */
    boolean isBatteryCritical();

    /**
     * Indicates whether the shutdown was initiated by the user.
     * @return {@code true} if the shutdown was initiated by the user, {@code false} otherwise
     */
    boolean isUserInitiated();
}
