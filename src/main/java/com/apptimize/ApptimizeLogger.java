/*
 * Static Android logging front end: each level-named public method forwards to one of two private
 * routines with a level and two flags, asRemote and asLocal. Every message then takes the same
 * ordered steps: a gate on SdkConstants.loggingEnabled that only asRemote calls pass, a LogSink
 * write that asLocal calls skip, a minLevel filter that applies only while logging is disabled, an
 * optional developer monitor, and finally android.util.Log. The static minLevel, logMonitor and
 * monitorActive fields are shared by all callers and set through setMinLevel and setLogMonitor.
 * Fixed tags and message prefixes come from a string table built once at class load.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class ApptimizeLogger {
    private static final String[] strings;
    /**
     * Read only while SdkConstants.loggingEnabled is false: a level whose enum ordinal is below
     * this one's is dropped before the monitor and logcat, though LogSink has already received it.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Held in an AtomicReference so a monitor set on one thread is seen by logging calls on
     * others.
     */
    private static AtomicReference<Apptimize.LogMonitor> logMonitor = new AtomicReference<>(null);
    /**
     * True only when setLogMonitor got active=true together with a non-null monitor; when true, a
     * message handed to the monitor is not also printed to logcat.
     */
    private static boolean monitorActive = false;

    static {
        // Indices 0, 1, 2, 4 and 5 are message prefixes in logInternal and 3 is its replacement
        // tag; 6, 7, 9, 10 and 11 prefix throwable messages and 8 is the replacement tag in
        // logInternalThrowable.
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    // Decodes a masked string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so indices 0, 5 and 10 share one key, 1, 6
            // and 11 the next, and so on; XOR with the same key undoes itself, so this routine
            // both masks and unmasks.
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }

    public static void setMinLevel(ApptimizeOptions.LogLevel minLevel) {
        ApptimizeLogger.minLevel = minLevel;
    }

    public static void setLogMonitor(Apptimize.LogMonitor monitor, boolean active) {
        logMonitor.set(monitor);
        monitorActive = active && monitor != null;
    }

    /**
     * Rebuilds the cause chain as plain Throwable objects that keep each message and only the
     * first stack frame, or no frames when the original had none; the cause is copied first by
     * recursion, the original exception classes are not kept, and a null input or the end of the
     * chain yields null.
     */
    private static Throwable trimThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable result = new Throwable(throwable.getMessage(), trimThrowable(throwable.getCause()));
        if (throwable.getStackTrace().length == 0) {
            result.setStackTrace(new StackTraceElement[0]);
        } else {
            StackTraceElement[] trimmed = new StackTraceElement[1];
            trimmed[0] = throwable.getStackTrace()[0];
            result.setStackTrace(trimmed);
        }
        return result;
    }

    public static String stackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    // region logging methods
    // debug log convenience methods
    public static void debug(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debugThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    // error log convenience methods
    public static void error(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }
    public static void errorThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    // info log convenience methods
    public static void info(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void infoThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    /**
     * Plain variants pass asRemote=false and asLocal=false: they are dropped entirely while
     * logging is disabled, and otherwise go to LogSink and then to the monitor or logcat.
     */
    public static void verbose(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    // warning log convenience methods
    public static void warning(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }
    public static void warningThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }
    /**
     * Remote variants set asRemote, so they still run while logging is disabled, then under the
     * replacement tag and subject to minLevel.
     */
    public static void debugRemote(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }
    public static void errorRemote(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }
    public static void errorRemoteThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }
    public static void infoRemote(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }
    public static void infoRemoteThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }
    public static void verboseRemote(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }
    public static void warningRemote(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }
    public static void warningRemoteThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    /**
     * Local variants set asLocal, which skips only the LogSink write; the monitor and logcat steps
     * are unchanged.
     */
    public static void debugLocalThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }
    public static void debugLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }
    public static void errorLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }
    public static void errorLocalThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }
    public static void infoLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }
    public static void infoLocalThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }
    public static void warningLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }
    public static void warningLocalThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }
    /**
     * These combine both flags: they run while logging is disabled but never reach LogSink.
     */
    public static void debugRemoteLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }
    public static void errorRemoteLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }
    public static void errorRemoteLocalThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }
    public static void infoRemoteLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }
    public static void verboseRemoteLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }
    public static void warningRemoteLocal(String tag, String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }
    public static void warningRemoteLocalThrowable(String tag, String message, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    // endregion

    private static boolean notifyMonitor(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable) {
        // The monitor is called whenever one is set, even when inactive; the return value only
        // decides whether logcat output is suppressed.
        Apptimize.LogMonitor monitor = logMonitor.get();
        if (monitor == null) {
            return false;
        }
        monitor.log(level, tag, message, throwable);
        return monitorActive;
    }

    /**
     * Example with loggingEnabled false and errorRemote: the tag becomes strings[3], LogSink gets
     * the message with level.getTag(), the call returns if minLevel's ordinal exceeds ERROR's,
     * otherwise the monitor is called and, unless monitorActive, Log.e prints strings[2] plus the
     * message.
     */
    private static void logInternal(ApptimizeOptions.LogLevel level, boolean asRemote, boolean asLocal, String tag, String message) {
        // generally we should respect the global logging flag, but remote calls override
        if (!SdkConstants.loggingEnabled) {
            if (!asRemote) {
                return;
            }
            // The caller's tag is discarded here and the fixed tag is used for LogSink, the
            // monitor and logcat alike.
            tag = strings[3];
        }

        // forward to the log sink unless skipped
        if (!asLocal) {
            // LogSink sees the message before the minimum-level filter, so it still records levels
            // below minLevel.
            LogSink.write(level.getTag(), tag, message, null);
        }

        // handle respecting a minimum log level
        if (!SdkConstants.loggingEnabled && ApptimizeLogger.minLevel.ordinal() > level.ordinal()) {
            return;
        }

        // if we've notified a developer callback for this message, don't print it to logcat
        if (notifyMonitor(level, tag, message, null)) {
            return;
        }

        // forward to the logging library
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[1] + message);
                break;
            case ERROR:
                Log.e(tag, strings[2] + message);
                break;
            case INFO:
                Log.i(tag, strings[4] + message);
                break;
            case WARNING:
                Log.w(tag, strings[5] + message);
                break;
            case VERBOSE:
                Log.v(tag, strings[0] + message);
                break;
        }
    }

    /**
     * Same order of steps as logInternal, with the throwable carried to LogSink, the monitor and
     * logcat, and its own set of prefixes and replacement tag.
     */
    private static void logInternalThrowable(ApptimizeOptions.LogLevel level, boolean asRemote, boolean asLocal, String tag, String message, Throwable throwable) {
        // generally we should respect the global logging flag, but remote calls override
        if (!SdkConstants.loggingEnabled) {
            if (!asRemote) {
                return;
            }
            tag = strings[8];
        }

        // when hooks are installed, keep only the top frame of each throwable in the chain
        if (MethodHookRegistry.hasHooks() && !SdkConstants.loggingEnabled) {
            throwable = trimThrowable(throwable);
        }

        // forward to the log sink unless skipped
        if (!asLocal) {
            LogSink.write(level.getTag(), tag, message, throwable);
        }

        // handle respecting a minimum log level
        if (!SdkConstants.loggingEnabled && ApptimizeLogger.minLevel.ordinal() > level.ordinal()) {
            return;
        }

        // if we've notified a developer callback for this message, don't print it to logcat
        if (notifyMonitor(level, tag, message, throwable)) {
            return;
        }

        // forward to the logging library
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[10] + message, throwable);
                break;
            case ERROR:
                Log.e(tag, strings[9] + message, throwable);
                break;
            case INFO:
                Log.i(tag, strings[11] + message, throwable);
                break;
            case WARNING:
                Log.w(tag, strings[7] + message, throwable);
                break;
            case VERBOSE:
                Log.v(tag, strings[6] + message, throwable);
                break;
        }
    }

    public static int counter = 0;
}
