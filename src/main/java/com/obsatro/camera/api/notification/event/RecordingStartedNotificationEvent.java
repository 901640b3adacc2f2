package com.obsatro.camera.api.notification.event;

import com.obsatro.camera.api.notification.model.RecordingStartedNotification;

/**
 * Raised each time a RecordingStartedNotification is received by the camera backchannel subscribed to.
 */
public class RecordingStartedNotificationEvent
{
    private RecordingStartedNotification mRecordingStartedNotification;

    /**
     * The notification is stored as given, with no null check. The getter returns this same
     * object.
     */
    public RecordingStartedNotificationEvent(RecordingStartedNotification recordingStartedNotification)
    {
        mRecordingStartedNotification = recordingStartedNotification;
    }

    /**
     * Retrieves the notification object for this event.
     * @return A {@link RecordingStartedNotification}
     */
    public RecordingStartedNotification getRecordingStartedNotification()
    {
        return mRecordingStartedNotification;
    }
}
