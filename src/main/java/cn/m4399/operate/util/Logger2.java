/*
 * Static logging front end over android.util.Log. Each message is prefixed with the thread id and
 * a caller 'Class.method' taken from the stack trace, then written at error priority under one
 * shared tag. setTag decides whether debug output is on, and setDebugEnabled reads that flag to
 * set the level that gates the logError methods. setTag therefore has to run before
 * setDebugEnabled.
 */
package cn.m4399.operate.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger2 {
    private static String tag;
    private static int level;
    private static boolean debugEnabled;

    private static String format(String format, Object... args) {
        // A null args array skips String.format, so the raw text passes through unchanged.
        String msg = args == null ? format : String.format(Locale.US, format, args);
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        int i = 2;
        String caller = "<unknown>";
        for (; i < trace.length; i++) {
            if (!trace[i].getClass().equals(Logger2.class)) {
                String className = trace[i].getClassName();
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                // Strips the package and outer classes, e.g. a.b.Outer$Inner becomes Inner, while
                // a.b.Outer$1 becomes Outer$1 through the check below.
                String innerName = simpleName.substring(simpleName.lastIndexOf('$') + 1);
                // anonymous classes are only numbered, so keep the enclosing class name for them
                if (TextUtils.isDigitsOnly(innerName)) {
                    caller = simpleName + "." + trace[i].getMethodName();
                } else {
                    caller = innerName + "." + trace[i].getMethodName();
                }
                break;
            }
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, msg);
    }

    private static void printLong(String msg) {
        int len = msg.length();
        // Logcat cuts off long entries, so messages of 2048 characters or more are split, e.g.
        // 5000 characters become chunks of 2048, 2048 and 904.
        if (len < 2048) {
            Log.e(tag, msg);
        } else {
            int start = 0;
            while (start < len) {
                int end = start + 2048;
                if (len <= end) {
                    Log.e(tag, msg.substring(start));
                    // Moves past len to end the loop after the final chunk.
                    start += len;
                } else {
                    Log.e(tag, msg.substring(start, end));
                    start = end;
                }
            }
        }
    }

    static void setTag(String t, String sdkType) {
        tag = t.toUpperCase();
        // Debug output turns on when the upper-cased tag is loggable at VERBOSE, or when the build
        // type is 'debug' in any case.
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(sdkType);
    }

    static void setDebugEnabled(boolean debuggable) {
        if (debuggable) {
            level = android.util.Log.DEBUG;
        } else {
            // The gate in logError is DEBUG(3) >= level, which passes for DEBUG and VERBOSE(2) but
            // not for INFO(4). Errors are therefore suppressed only for a non-debuggable build
            // without debugEnabled; before any call, level is 0 and everything passes.
            level = debugEnabled ? android.util.Log.VERBOSE : android.util.Log.INFO;
        }
    }

    public static void logError(Object msg) {
        if (android.util.Log.DEBUG >= level) {
            Log.e(tag, format("%s", String.valueOf(msg)));
        }
    }

    public static void logErrorFormatted(String msg, Object... params) {
        if (android.util.Log.DEBUG >= level) {
            Log.e(tag, format(msg, params));
        }
    }

    public static void logAlways(Object msg) {
        Log.e(tag, format("%s", String.valueOf(msg)));
    }

    public static void logAlwaysFormatted(String msg, Object... params) {
        Log.e(tag, format(msg, params));
    }

    public static void logInfoFormatted(String msg, Object... params) {
        Log.e(tag, format(msg, params));
    }

    public static void logDebug(Object msg) {
        if (debugEnabled) {
            printLong(format("%s", String.valueOf(msg)));
        }
    }

    public static void logDebugFormatted(String msg, Object... params) {
        if (debugEnabled) {
            printLong(format(msg, params));
        }
    }

    public static void logWtf(String format, Object... args) {
        Log.wtf(tag, format(format, args));
    }
}
