package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to clients subscribed to it whenever the viewfinder has started or stopped.
 */
public interface ViewfinderStoppedNotification extends BackchannelNotification
{
    /**
     * Same signature as ViewfinderStartedNotification.isViewfinderActive, but declared separately,
     * not inherited.
     */
    public boolean isViewfinderActive();
}
