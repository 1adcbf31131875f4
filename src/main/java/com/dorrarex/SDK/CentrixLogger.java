package com.dorrarex.SDK;

import android.text.TextUtils;
import android.util.Log;

@SuppressWarnings("unused")
public class CentrixLogger {

    private static String formatMessage(String format, Object[] params) {
        return String.format(format, params);
    }

    /**
     * Messages are formatted only when at least one argument is passed. Without arguments, the
     * text is logged as given, so a literal '%' is allowed.
     */
    private static void log(int level, String tag, String messageFormat, Throwable throwable, Object... args) {
        // without the debug flag only INFO and above are logged; with it, the "Dorrarex" tag level decides
        boolean debug = Log.isLoggable("DorrarexDebug", Log.DEBUG);
        // For example, with the debug flag off, debug() is dropped but info() is logged. With it
        // on, both depend on the "Dorrarex" tag level.
        if ((!debug && level >= Log.INFO) || (debug && isLoggable(level))) {
            boolean hasMessage = !TextUtils.isEmpty(messageFormat);
            boolean hasThrowable = throwable != null;

            StringBuilder msg = new StringBuilder();

            if (hasMessage) {
                String message = args.length > 0 ? formatMessage(messageFormat, args) : messageFormat;
                msg.append(message);
            }
            // The separator is added only when both a message and a throwable are present.
            if (hasMessage && hasThrowable) {
                msg.append("\n");
            }
            if (hasThrowable) {
                msg.append(Log.getStackTraceString(throwable));
            }
            Log.println(level, tag, msg.toString());
            // While logging is enabled, the line also reaches the listener given to setDebugLogProc.
            Dorrarex.sharedInstance().sendLogMessage(msg.toString(), level);
        }
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable, Object... args) {
        log(Log.ERROR, tag, message, throwable, args);
    }

    public static void verbose(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, msg, null, args);
    }

    private static boolean isLoggable(int minimumLevel) {
        // This checks the fixed "Dorrarex" tag, not the caller's tag.
        return Log.isLoggable("Dorrarex", minimumLevel);
    }

    public static void debug(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, null, args);
    }

    public static void info(String tag, String msg, Object... args) {
        log(Log.INFO, tag, msg, null, args);
    }

    public static void warn(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, null, args);
    }

    public static void error(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, null, args);
    }
}
