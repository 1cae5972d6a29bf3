/*
 * Wraps Android SharedPreferences. Every static call reopens the file named by NAME through
 * Support's context, and the nested Prefs wraps whichever file a caller names. The static
 * putString goes through Prefs.putString, while the other static writers build their own editors.
 * Every write path ends in apply, so the change is visible in memory at once and written to disk
 * in the background.
 */
package cn.m4399.operate.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.util.Support;

/**
 * The SDK's key-value settings: static calls use the SDK's own preferences file, prefs(name) any
 * other. Writes are applied at once.
 */
public class PrefUtil {
    private static final String NAME = "m4399_operate_prefs";

    public static Prefs prefs(String name) {
        // MODE_PRIVATE keeps the file to this app. Android caches SharedPreferences per name
        // within the process, so calling this on each access does not reread the file.
        return new Prefs(Support.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private static Prefs prefs() {
        return prefs(NAME);
    }

    public static String getString(String key, String def) {
        return prefs().sp.getString(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().sp.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().sp.getInt(key, def);
    }

    public static void putString(String key, String value) {
        prefs().putString(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().sp.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().sp.edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs().sp.edit().remove(key).apply();
    }

    public static class Prefs {
        final SharedPreferences sp;

        Prefs(SharedPreferences sp) {
            this.sp = sp;
        }

        public String getString(String key, String def) {
            return sp.getString(key, def);
        }

        public boolean getBoolean(String key, boolean def) {
            return sp.getBoolean(key, def);
        }

        public float getFloat(String key, float def) {
            return sp.getFloat(key, def);
        }

        /**
         * The editor is applied before it is returned. Further puts on it are only stored if the
         * caller applies or commits again.
         */
        public SharedPreferences.Editor putString(String key, String value) {
            SharedPreferences.Editor editor = sp.edit().putString(key, value);
            editor.apply();
            return editor;
        }

        public SharedPreferences.Editor putFloat(String key, float value) {
            SharedPreferences.Editor editor = sp.edit().putFloat(key, value);
            editor.apply();
            return editor;
        }
    }
}
