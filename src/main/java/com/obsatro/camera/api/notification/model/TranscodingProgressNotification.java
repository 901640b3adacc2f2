package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to the client that initiated the transcoding.
 */
public interface TranscodingProgressNotification extends BackchannelNotification
{
    /**
     * Retrieves the transcoding progress as a percentage.
     *
     * @return the progress percentage
     */
    int getProgressPercent();
}
