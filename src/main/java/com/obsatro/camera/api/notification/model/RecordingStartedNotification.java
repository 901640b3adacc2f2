package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * <p>
 * This notification is transmitted to all connected devices when video recording starts or stops.
 * </p>
 *
 * <p>
 * The field isRecordingActive in the notification is set to true if video recording has started,
 * and to false if the video recording has stopped.
 * </p>
 */
public interface RecordingStartedNotification extends BackchannelNotification
{
    /**
     * Indicates whether or not video recording started.
     * @return {@code true} if the video recording started, {@code false} otherwise
     */
    boolean isRecordingActive();
}
