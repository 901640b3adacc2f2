package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.notification.BackchannelNotification;

/**
 * This notification is sent to the client when the memory card is running low on free space.
 */
public interface MemoryLowNotification extends BackchannelNotification
{
    /**
     * Returns the number of bytes available on the memory.
     * @return available bytes
     */
    long getAvailableBytes();

}
