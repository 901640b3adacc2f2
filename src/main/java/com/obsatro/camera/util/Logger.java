/*
 * Holds the level and the sink as process-wide static state, which setLogLevel and
 * setLoggerInterface may change at any time from any thread. Each of the four level methods checks
 * its level, then writes either to the sink or to the matching logcat call. exception() skips the
 * level check.
 */
package com.obsatro.camera.util;

import android.util.Log;

/**
 * The camera SDK's logger, a twin of the app's: messages below the minimum level are dropped,
 * the rest go to the installed {@link LoggerInterface}, or to logcat while none is installed.
 */
public final class Logger {

    /**
     * Log levels; the declaration order defines severity.
     */
    public enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    /**
     * Receives every message that passes the level check.
     */
    public interface LoggerInterface {
        void debug(String tag, String msg);

        void info(String tag, String msg);

        void warning(String tag, String msg);

        void error(String tag, String msg);

        void exception(Throwable throwable);
    }

    /**
     * DEBUG is the lowest level, so every message passes until the level is raised.
     */
    private static volatile LogLevel sLogLevel = LogLevel.DEBUG;
    /**
     * Null means messages go to logcat.
     */
    private static volatile LoggerInterface sLoggerInterface;

    private Logger() {
    }

    public static LogLevel getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(LogLevel logLevel) {
        sLogLevel = logLevel;
    }

    public static void setLoggerInterface(LoggerInterface loggerInterface) {
        sLoggerInterface = loggerInterface;
    }

    public static void debug(String tag, String msg) {
        if (isLogged(LogLevel.DEBUG)) {
            // The sink is read once into a local, so a concurrent setLoggerInterface(null) between
            // the check and the call cannot cause a NullPointerException.
            LoggerInterface loggerInterface = sLoggerInterface;
            if (loggerInterface != null) {
                loggerInterface.debug(tag, msg);
            } else {
                // String.valueOf hands logcat the text "null" when msg is null.
                Log.d(tag, String.valueOf(msg));
            }
        }
    }

    public static void info(String tag, String msg) {
        if (isLogged(LogLevel.INFO)) {
            LoggerInterface loggerInterface = sLoggerInterface;
            if (loggerInterface != null) {
                loggerInterface.info(tag, msg);
            } else {
                Log.i(tag, String.valueOf(msg));
            }
        }
    }

    public static void warning(String tag, String msg) {
        if (isLogged(LogLevel.WARNING)) {
            LoggerInterface loggerInterface = sLoggerInterface;
            if (loggerInterface != null) {
                loggerInterface.warning(tag, msg);
            } else {
                Log.w(tag, String.valueOf(msg));
            }
        }
    }

    public static void error(String tag, String msg) {
        if (isLogged(LogLevel.ERROR)) {
            LoggerInterface loggerInterface = sLoggerInterface;
            if (loggerInterface != null) {
                loggerInterface.error(tag, msg);
            } else {
                Log.e(tag, String.valueOf(msg));
            }
        }
    }

    public static void exception(Throwable throwable) {
        // Not filtered by level: with the level at ERROR, exceptions still reach the sink. With no
        // sink, a null throwable logs nothing.
        LoggerInterface loggerInterface = sLoggerInterface;
        if (loggerInterface != null) {
            loggerInterface.exception(throwable);
        } else if (throwable != null) {
            Log.e("Logger", Log.getStackTraceString(throwable));
        }
    }

    private static boolean isLogged(LogLevel level) {
        // At level WARNING (ordinal 2), INFO (1) is dropped and ERROR (3) passes.
        return level.ordinal() >= sLogLevel.ordinal();
    }
}
