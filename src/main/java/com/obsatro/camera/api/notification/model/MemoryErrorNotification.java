package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to the client when a file cannot be written to the memory card.
 */
public interface MemoryErrorNotification extends BackchannelNotification
{
    //This interface does not define any methods.
}
