/*
 * Writes to Android's log through the single helper write. The public methods differ only in
 * priority: trace logs at VERBOSE, info at INFO, error and e at ERROR, and the rest at DEBUG.
 */
package lib.common.kit.util;

import android.util.Log;

/**
 * The ad SDK's log: the first of several parts is the tag, the rest make the message.
 */
public final class Log2 {
    private static final String TAG = "adunion";

    private static void write(int priority, String... parts) {
        // For ("Net", "code=", "200") the tag is Net and the message is "code=200". With one part,
        // or none, the tag stays TAG.
        String tag = parts.length > 1 ? parts[0] : TAG;
        StringBuilder msg = new StringBuilder();
        for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
            msg.append(parts[i]);
        }
        Log.println(priority, tag, msg.toString());
    }

    public static void debug(String... parts) { write(Log.DEBUG, parts); }
    public static void debugMessage(String... parts) { write(Log.DEBUG, parts); }
    public static void debugWithExtra(String... parts) { write(Log.DEBUG, parts); }
    public static void trace(String... parts) { write(Log.VERBOSE, parts); }
    public static void print(String... parts) { write(Log.DEBUG, parts); }
    public static void log(String... parts) { write(Log.DEBUG, parts); }
    public static void info(String... parts) { write(Log.INFO, parts); }
    public static void error(String... parts) { write(Log.ERROR, parts); }
    public static void e(String... parts) { write(Log.ERROR, parts); }
}
