/*
 * Keeps integer counts keyed by uid string in a private SharedPreferences file with a fixed name.
 * Reads return 0 and writes do nothing when no Context is available. Writes use apply, so they are
 * stored asynchronously.
 */
package cn.m4399.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.util.Support;

final class AntiPrefs {
    static int getStoredCount(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return 0;
        }
        return prefs.getInt(key, 0);
    }

    static void clearAll() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // Removes every key in this file, for all uids.
        prefs.edit().clear().apply();
    }

    static void addCount(String key, int count) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // Read-modify-write that starts from 0 when the key is absent.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + count).apply();
    }

    private static SharedPreferences getPrefs() {
        Context ctx = Support.getContext();
        if (ctx == null) {
            return null;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        return ctx.getSharedPreferences("sdk_anti_module", 0);
    }

    static void putCount(String key, int count) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(key, count).apply();
    }
}
