/*
 * Implements the logging interface of com.obsatro.camera.util.Logger with the same message prefix
 * and Crashlytics-or-logcat routing as CrashlyticsLogger. Each level method first compares its
 * level with the minimum held statically by that Logger. setLogLevel writes that shared minimum,
 * so it changes filtering for every caller of the camera Logger, not just this instance. A message
 * that passes the check and has a non-null tag goes to Crashlytics when enabled, and otherwise to
 * the Android Log call of the same level.
 */
package com.obsatro.malibu;

import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obsatro.camera.util.Logger;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

/**
 * Counterpart of CrashlyticsLogger for com.obsatro.camera.util.Logger. It uses the same message
 * format, plus a minimum-level check.
 */
public class LoggerSdk implements com.obsatro.camera.util.Logger.LoggerInterface {

    /**
     * Delegates to the static setter, so the level is global rather than stored in this object.
     */
    public void setLogLevel(Logger.LogLevel minimumLevel) {
        com.obsatro.camera.util.Logger.setLogLevel(minimumLevel);
    }

    @Override
    public void debug(String tag, String msg) {

        // A message passes when its level's enum ordinal is greater than or equal to the minimum's
        // ordinal, so the order of constants in Logger.LogLevel decides which levels are
        // suppressed; a null tag also drops the call.
        if (Logger.LogLevel.DEBUG.ordinal() >= Logger.getLogLevel().ordinal() && tag != null) {

            StringBuilder message = new StringBuilder();
            message.append("UIThread: " + (Looper.getMainLooper() == Looper.myLooper()));

            if (Looper.myLooper() != null) {
                message.append(" ThreadId: " + Looper.myLooper().getThread().getId());
            }

            message.append(" " + msg);

            if (!logToCrashlytics(Log.DEBUG, tag, message.toString())) {
                Log.d(tag, message.toString());
            }
        }
    }

    @Override
    public void info(String tag, String msg) {

        if (Logger.LogLevel.INFO.ordinal() >= Logger.getLogLevel().ordinal() && tag != null) {

            StringBuilder message = new StringBuilder();
            message.append("UIThread: " + (Looper.getMainLooper() == Looper.myLooper()));

            if (Looper.myLooper() != null) {
                message.append(" ThreadId: " + Looper.myLooper().getThread().getId());
            }

            message.append(" " + msg);

            if (!logToCrashlytics(Log.INFO, tag, message.toString())) {
                Log.i(tag, message.toString());
            }
        }
    }

    @Override
    public void warning(String tag, String msg) {

        if (Logger.LogLevel.WARNING.ordinal() >= Logger.getLogLevel().ordinal() && tag != null) {

            StringBuilder message = new StringBuilder();
            message.append("UIThread: " + (Looper.getMainLooper() == Looper.myLooper()));

            if (Looper.myLooper() != null) {
                message.append(" ThreadId: " + Looper.myLooper().getThread().getId());
            }

            message.append(" " + msg);

            if (!logToCrashlytics(Log.WARN, tag, message.toString())) {
                Log.w(tag, message.toString());
            }
        }
    }

    @Override
    public void error(String tag, String msg) {

        if (Logger.LogLevel.ERROR.ordinal() >= Logger.getLogLevel().ordinal() && tag != null) {

            StringBuilder message = new StringBuilder();
            message.append("UIThread: " + (Looper.getMainLooper() == Looper.myLooper()));

            if (Looper.myLooper() != null) {
                message.append(" ThreadId: " + Looper.myLooper().getThread().getId());
            }

            message.append(" " + msg);

            if (!logToCrashlytics(Log.ERROR, tag, message.toString())) {
                Log.e(tag, message.toString());
            }
        }
    }

    /**
     * Unlike the level methods, exceptions skip the minimum-level check; they are always printed
     * locally and are also sent to Crashlytics when it is enabled.
     */
    @Override
    public void exception(Throwable throwable) {
        if (throwable != null) {
            if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
                Crashlytics.logException(throwable);
            }

            throwable.printStackTrace();
        }
    }

    // Returns false when Crashlytics is disabled, so the caller can log locally instead
    private static boolean logToCrashlytics(int level, String tag, String message) {
        boolean logged = true;

        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            Crashlytics.log(level, tag, message);
        } else {
            logged = false;
        }

        return logged;
    }
}
