package com.obsatro.util.security;

/**
 * The user's consent to crash reports and analytics, kept in {@link SecureSharedPreferences}.
 * It is read on every call, so a change takes effect on the next message. Off until the user
 * opts in.
 */
public final class CrashlyticsSharedPreferences {
    private static final String CRASHLYTICS_ENABLED = "crashlyticsEnabled";

    private CrashlyticsSharedPreferences() {
    }

    public static boolean isCrashlyticsEnabled() {
        return SecureSharedPreferences.getInstance().getBoolean(CRASHLYTICS_ENABLED, false);
    }

    public static void setCrashlyticsEnabled(boolean enabled) {
        SecureSharedPreferences.getInstance().edit().putBoolean(CRASHLYTICS_ENABLED, enabled).apply();
    }
}
