/*
 * Analytics event recording which permission the user denied and in which activity, with both
 * names stored as custom attributes.
 */
package com.obsatro.malibu.analytics;

import com.crashlytics.android.answers.CustomEvent;

public class PermissionDeniedEvent extends CustomEvent {

    private static final String PERMISSION_DENIED_EVENT_NAME = "Android permission denied";

    private static final String ATTR_PERMISSION_NAME = "Permission";
    private static final String ATTR_PERMISSION_ACTIVITY = "Activity";

    /**
     * BanditEventLogger logs this event only when Crashlytics reporting is enabled.
     */
    public PermissionDeniedEvent(String permissionName, String activityName) {
        super(PERMISSION_DENIED_EVENT_NAME);
        putCustomAttribute(ATTR_PERMISSION_NAME, permissionName);
        putCustomAttribute(ATTR_PERMISSION_ACTIVITY, activityName);
    }
}
