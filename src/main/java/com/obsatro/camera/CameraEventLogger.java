package com.obsatro.camera;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

/**
 * Sends Answers custom events about camera WiFi connections; nothing is sent unless Crashlytics is
 * enabled in CrashlyticsSharedPreferences.
 */
public class CameraEventLogger {

    // The custom event name for WiFi Supplicant connection completed...
    private static final String EVENT_WIFI_SUPPLICANT_COMPLETED = "Wifi:Supplicant Completed";

    // The custom event attribute for the completed count...
    private static final String EVENT_EXTRA_SUPPLICANT_COMPLETED_COUNTER = "Completed count";

    // The custom event attribute for determining if an IP address was assigned...
    private static final String EVENT_EXTRA_GOT_IP_ADDRESS = "IP Address assigned";

    // The custom event name for WiFi Camera connection...
    private static final String EVENT_WIFI_CAMERA_CONNECTED = "Wifi Camera connected";

    /**
     * Log the completion of WiFi supplicant...
     *
     * @param completedCount Completed count.
     * @param hasIP Did the supplicant assign an IP address?
     */
    public static final void logWifiSupplicantCompleted(int completedCount, boolean hasIP) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            // The IP flag is sent as the string Yes or No, and the count is sent boxed as an
            // Integer attribute.
            Answers.getInstance().logCustom(new CustomEvent(EVENT_WIFI_SUPPLICANT_COMPLETED)
                    .putCustomAttribute(EVENT_EXTRA_SUPPLICANT_COMPLETED_COUNTER, Integer.valueOf(completedCount))
                    .putCustomAttribute(EVENT_EXTRA_GOT_IP_ADDRESS, (hasIP) ? "Yes" : "No"));
        }
    }

    /**
     * Log the completion of connecting to the WiFi Camera...
     *
     * @param completedCount Completed count.
     */
    public static final void logWifiConnected(int completedCount) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            // Reuses the supplicant Completed count attribute key, so both events report their
            // count under the same name.
            Answers.getInstance().logCustom(new CustomEvent(EVENT_WIFI_CAMERA_CONNECTED)
                    .putCustomAttribute(EVENT_EXTRA_SUPPLICANT_COMPLETED_COUNTER, Integer.valueOf(completedCount)));
        }
    }
}
