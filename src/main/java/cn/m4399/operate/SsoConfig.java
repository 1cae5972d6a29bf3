/*
 * Stores small values in the private SharedPreferences file "ssoconfigs", or in another named
 * file, always under the MD5 of the caller's key, so every read and write must hash its key the
 * same way. init must run first to keep the application context; before it, appContext is null and
 * each call throws. The static writers commit at once, while Editor batches changes until apply or
 * commit.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

@SuppressLint("ApplySharedPref")
public class SsoConfig {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held.
        appContext = context.getApplicationContext();
    }

    public static void remove(String key) {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs",
                Context.MODE_PRIVATE);
        // The key is hashed to match how it was stored; removing by the plain key would miss the
        // entry.
        key = Md5Utils.md5String(key);
        sp.edit().remove(key).commit();
    }

    public static void putAll(Map<String, Object> all) {
        // A null or empty map does nothing, not even a commit.
        if (all != null && !all.isEmpty()) {
            SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            for (String key : all.keySet()) {
                Object value = all.get(key);
                String encryptedKey = Md5Utils.md5String(key);
                // Only String, Integer, Long and Boolean are written; other types such as Float or
                // Double, and null values, are skipped without notice.
                if (value instanceof String) {
                    editor.putString(encryptedKey, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(encryptedKey, (int) value);
                } else if (value instanceof Long) {
                    editor.putLong(encryptedKey, (long) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(encryptedKey, (boolean) value);
                }
            }
            // One synchronous commit writes the whole batch.
            editor.commit();
        }
    }

    /**
     * Wraps an editor so callers pass plain keys. Nothing is saved until apply or commit.
     */
    public static class Editor {

        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * apply writes asynchronously and returns at once, while commit below writes on the
         * calling thread.
         */
        public void apply() {
            editor.apply();
        }

        public void remove(String key) {
            String encryptedKey = Md5Utils.md5String(key);
            editor.remove(encryptedKey);
        }

        public void putInt(String key, int value) {
            String encryptedKey = Md5Utils.md5String(key);
            editor.putInt(encryptedKey, value);
        }

        public void putLong(String key, long value) {
            String encryptedKey = Md5Utils.md5String(key);
            editor.putLong(encryptedKey, value);
        }

        public void putString(String key, String value) {
            String encryptedKey = Md5Utils.md5String(key);
            editor.putString(encryptedKey, value);
        }

        public void commit() {
            editor.commit();
        }

        /**
         * SharedPreferences runs clear before the puts of the same batch, whatever the call order.
         */
        public void clear() {
            editor.clear();
        }
    }

    /**
     * Editor over ssoconfigs; its keys are hashed the same way as the static methods' keys.
     */
    public static Editor edit() {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs",
                Context.MODE_PRIVATE);
        return new Editor(sp.edit());
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = appContext.getSharedPreferences("ssoconfigs",
                Context.MODE_PRIVATE);
        key = Md5Utils.md5String(key);
        sp.edit().putString(key, value).commit();
    }

    public static String getString(String key, String defaultValue) {
        return appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE)
                .getString(Md5Utils.md5String(key), defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE)
                .getInt(Md5Utils.md5String(key), defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE)
                .getLong(Md5Utils.md5String(key), defaultValue);
    }

    /**
     * Reads a named file instead of ssoconfigs, hashing the key the same way; values written by
     * the static putters are found here only when file is "ssoconfigs".
     */
    public static long getLongFrom(String file, String key, long exp) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE)
                .getLong(Md5Utils.md5String(key), exp);
    }

    public static int getIntFrom(String file, String key, int defaultV) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE)
                .getInt(Md5Utils.md5String(key), defaultV);
    }

    public static String getStringFrom(String file, String key,
            String defaultVal) {
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE)
                .getString(Md5Utils.md5String(key), defaultVal);
    }

    /**
     * Editor over a named file, matching the From getters.
     */
    public static Editor editFile(String file) {
        SharedPreferences sp = appContext.getSharedPreferences(file,
                Context.MODE_PRIVATE);
        return new Editor(sp.edit());
    }
}
