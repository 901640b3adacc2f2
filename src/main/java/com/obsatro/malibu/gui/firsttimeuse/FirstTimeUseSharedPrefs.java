/*
 * Reads and writes a single flag, kept under one key in the app's secure preferences, that records
 * whether first-time use is finished.
 */
package com.obsatro.malibu.gui.firsttimeuse;

import android.content.SharedPreferences;

import com.obsatro.util.security.SecureSharedPreferences;

/**
 * Shared Preferences for {@link FirstTimeUseActivity}
 */
public class FirstTimeUseSharedPrefs {
    private static final String FIRST_TIME_USE_DONE = "ftu_done";

    public static void setFirstTimeUseDone(boolean isDone) {
        SecureSharedPreferences securePrefs = SecureSharedPreferences.getInstance();
        SharedPreferences.Editor privateEdit = securePrefs.edit();
        // apply updates the stored value in memory at once and writes it to disk in the
        // background.
        privateEdit.putBoolean(FIRST_TIME_USE_DONE, isDone).apply();
    }

    public static boolean isFirstTimeUseDone() {
        SecureSharedPreferences securePrefs = SecureSharedPreferences.getInstance();
        // Returns false when the flag has never been written.
        return securePrefs.getBoolean(FIRST_TIME_USE_DONE, false);
    }
}
