package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to clients subscribed to it whenever the viewfinder has started or stopped.
 */
public interface ViewfinderStartedNotification extends BackchannelNotification
{
    /**
     * If {@code true} then the viewfinder has started else the viewfinder has stopped.
     * @return {@code true} if the viewfinder has started, {@code false} otherwise
     */
    boolean isViewfinderActive();
}
