/*
 * Builds one minimal-priority Notification on first request and caches it in a static field. Later
 * calls get the same object together with a fixed notification id. On Android O and later, a
 * channel must exist first, so it is registered before the notification is built on it.
 */
package com.obsatro.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class ServiceUtil {

    /**
     * Set once and never cleared, so later calls return this object even with a different context.
     */
    private static Notification sNotification;
    private static final String NOTIFICATION_IDENTIFICATION_STRING = "Bandit";
    private final static int NOTIFICATION_ID = 12313;
    private final static String NOTIFICATION_CHANNEL_NAME = "TomTom Bandit";

    public static Notification getNotification(Context context) {
        if (sNotification == null) {
            // The SDK level picks the builder: O and later need a channel id, and older versions
            // use the deprecated priority setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sNotification = createOreoNotification(context);
            } else {
                sNotification = createPreOreoNotification(context);
            }
        }
        return sNotification;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Notification createPreOreoNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);

        // PRIORITY_MIN is the pre-O counterpart of the channel's IMPORTANCE_MIN, so both versions
        // stay as unobtrusive as the system allows.
        builder.setPriority(Notification.PRIORITY_MIN);

        return builder.build();
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    private static Notification createOreoNotification(Context context) {

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        // IMPORTANCE_MIN keeps this notification as quiet as possible. The channel id must match
        // the one passed to the builder below.
        final NotificationChannel channel = new NotificationChannel(NOTIFICATION_IDENTIFICATION_STRING, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

        // Registering a channel id that already exists with the same settings does nothing, so
        // repeating this call is harmless.
        notificationManager.createNotificationChannel(channel);

        final Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_IDENTIFICATION_STRING);

        return builder.build();
    }
    
    public static int getNotificationId() {
        return  NOTIFICATION_ID;
    }

}
