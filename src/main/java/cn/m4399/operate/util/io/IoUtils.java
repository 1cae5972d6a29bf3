/*
 * Closes any Closeable while tolerating null, printing a failure to close instead of throwing it
 * to the caller.
 */
package cn.m4399.operate.util.io;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
