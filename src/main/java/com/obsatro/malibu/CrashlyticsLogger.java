/*
 * Routes the logging calls of com.obsatro.logger.Logger either to Crashlytics, when
 * CrashlyticsSharedPreferences reports it enabled, or to Android logcat. Each of the four level
 * methods builds the same prefixed message and hands it to logToCrashlytics. They fall back to the
 * matching Log call only when that returns false, so each message goes to exactly one sink.
 * Exceptions are always printed to standard error and are also sent to Crashlytics when it is
 * enabled, while key/value strings are dropped when it is disabled.
 */
package com.obsatro.malibu;

import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obsatro.logger.Logger;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

public class CrashlyticsLogger implements Logger.LoggerInterface {

    @Override
    public void debug(String tag, String msg) {
        // A null tag drops the call silently in every level method, so the message is neither sent
        // nor written locally.
        if (tag != null) {
            StringBuilder message = new StringBuilder();
            // The prefix records whether the call came from the main thread; for example, a
            // main-thread call with msg "x" yields "UIThread: true ThreadId: 1 x" if that thread's
            // id is 1.
            message.append("UIThread: " + (Looper.getMainLooper() == Looper.myLooper()));

            // Threads without a Looper get null here, so their messages carry no ThreadId part.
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
        if (tag != null) {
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
        if (tag != null) {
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
        if (tag != null) {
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
     * Attaches a key/value pair to later crash reports; when Crashlytics is disabled the pair is
     * not kept anywhere.
     */
    @Override
    public void string(String key, String value) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            Crashlytics.setString(key, value);
        }
    }

    @Override
    public void exception(Throwable throwable) {
        if (throwable != null){
            if(CrashlyticsSharedPreferences.isCrashlyticsEnabled()){
                Crashlytics.logException(throwable);
            }

            // The stack trace is printed whether or not Crashlytics took the throwable, so it also
            // reaches local output.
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
