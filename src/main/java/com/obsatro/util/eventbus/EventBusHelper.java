package com.obsatro.util.eventbus;

import com.obsatro.logger.Logger;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Registers and unregisters subscribers on the default EventBus without throwing when the
 * subscriber is already registered, not registered, or has no onEvent methods.
 */
public final class EventBusHelper {
    private static final String TAG = "EventBusHelper";

    private EventBusHelper() {
    }

    public static void registerSafe(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            try {
                eventBus.register(subscriber);
            } catch (EventBusException e) {
                Logger.debug(TAG, "Not registered: " + e.getMessage());
            }
        }
    }

    public static void registerStickySafe(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(subscriber)) {
            try {
                eventBus.registerSticky(subscriber);
            } catch (EventBusException e) {
                Logger.debug(TAG, "Not registered: " + e.getMessage());
            }
        }
    }

    public static void unregisterSafe(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }
}
