package com.obsatro.camera.api.notification;

/**
 * The kinds of notification the camera sends over its back channel. A message's "type" holds the
 * constant's name.
 */
public enum BackchannelNotificationType {
    PHOTO_CAPTURED,
    SHUTTING_DOWN,
    TAG_CREATED,
    TRANSCODING_PROGRESS,
    VIEWFINDER_STARTED,
    VIEWFINDER_STOPPED,
    WIFI_STOPPED,
    MEMORY_LOW,
    RECORDING_STOPPED,
    RECORDING_STARTED
}
