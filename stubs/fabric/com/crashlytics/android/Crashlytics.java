/*
 * Stand-in for Crashlytics (a crash reporting service that no registry serves): the members the
 * app calls. What a started, enabled Crashlytics is given is written to the log under the tag
 * "Crashlytics"; nothing leaves the phone.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * The crash reporting kit.
 */
public class Crashlytics extends Kit {
    public static final String TAG = "Crashlytics";

    private static volatile Crashlytics sInstance;

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
        sInstance = this;
    }

    public static void log(int priority, String tag, String msg) {
        if (isReporting()) {
            Log.println(priority, TAG, tag + ": " + msg);
        }
    }

    public static void logException(Throwable throwable) {
        if (isReporting()) {
            Log.e(TAG, "exception", throwable);
        }
    }

    public static void setString(String key, String value) {
        if (isReporting()) {
            Log.i(TAG, key + " = " + value);
        }
    }

    private static boolean isReporting() {
        Crashlytics crashlytics = sInstance;
        return crashlytics != null && crashlytics.isStarted() && !crashlytics.mCore.isDisabled();
    }

    /**
     * Builds the kit around a core (an enabled one by default).
     */
    public static class Builder {
        private CrashlyticsCore mCore = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore);
        }
    }
}
