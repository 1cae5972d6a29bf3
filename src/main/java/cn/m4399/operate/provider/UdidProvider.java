/*
 * Provides a device identifier that persists across runs, keeping it in memory, in preferences and
 * possibly in a file on external storage. `getUdid` returns the in-memory value when it is set.
 * Otherwise it reads the stored value, preferring a valid external file over the preference, and
 * generates and saves a new value when neither is valid. Every stored value is checked by an
 * embedded checksum before use, so edited or truncated values are treated as absent.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.m4399.operate.util.Support;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.storage.PrefUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class UdidProvider {
    private final UdidStore store = new UdidStore();
    /**
     * Empty until the first `getUdid` call fills it; the value is then fixed for the process.
     */
    private String udid = "";

    /**
     * Synchronised so concurrent first calls cannot each generate and save a different value.
     */
    synchronized String getUdid() {
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }

        // Assigns the field directly, so a stored value found here is cached for later calls.
        udid = store.readStored();
        if (TextUtils.isEmpty(udid)) {
            // Generate & Store
            store.saveStored(udid = UdidGenerator.generate());
        }

        // After this point the field always holds a 62-char value that passes `isValid`.
        return udid;
    }

    /**
     * Keeps the value under one preference key; `load` returns "" for anything that fails
     * validation.
     */
    private static class LocalUdidStore {
        public void clear() {
            PrefUtil.remove("local_udid");
        }
        public void save(String udid) {
            PrefUtil.putString("local_udid", udid);
        }
        public String load() {
            String udid = PrefUtil.getString("local_udid", "");
            return UdidGenerator.isValid(udid) ? udid : "";
        }
    }

    /**
     * Only reads; it has no write path, so it only finds files placed by other code.
     */
    private static class ExternalUdidReader {
        private static final String UDID_FILENAME = ".sys_idx0";
        /**
         * Searched in this order under the external storage root; the first valid file wins.
         */
        private static final String[] externalDirs = {".system_ext", ".system_process", "Download", "Music", "Video", "Picture"};

        /**
         * Without the write storage permission, external files are not read at all.
         */
        private boolean hasPermission() {
            return ContextCompat.checkSelfPermission(Support.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        private String readFromExternal() {
            File root = getExternalDir();
            for (String dir : externalDirs) {
                try {
                    File file = new File(new File(root, dir), UDID_FILENAME);
                    // Missing files are skipped silently; other errors are logged, and the loop
                    // moves on to the next folder.
                    if (!file.exists()) {
                        continue;
                    }
                    String ext = FileUtils.readText(file);
                    // Files with bad content are ignored, just like missing ones.
                    if (UdidGenerator.isValid(ext)) {
                        return ext;
                    }
                } catch (Exception e) {
                    SdkProvider.log.warn("read external udid failed", e);
                }
            }
            return "";
        }

        public String getUdidIfPermitted() {
            return hasPermission() ? readFromExternal() : "";
        }
    }

    /**
     * Reads the udid from external storage and preferences, checks their validation
     * and keeps the preferences in sync.
     */
    private static class UdidStore {
        private final ExternalUdidReader externalStore = new ExternalUdidReader();
        private final LocalUdidStore localStore = new LocalUdidStore();

        public void clearStored() {
            localStore.clear();
        }

        /**
         * Clears the key before writing the same key again.
         */
        public void saveStored(String udid) {
            clearStored();

            localStore.save(udid);
        }

        /**
         * Picks the external file value if valid, else the preference value, else "". For example,
         * a valid file value that differs from the preference is copied into preferences.
         */
        public String readStored() {
            String file = externalStore.getUdidIfPermitted();
            String prefs = localStore.load();
            // Compare cache and selects the valid one.
            String udid = "";
            if (UdidGenerator.isValid(file)) {
                udid = file;
            } else if (UdidGenerator.isValid(prefs)) {
                udid = prefs;
            }

            // When neither source is valid, both values are "" and nothing is written, because
            // `load` already returned "" for invalid preferences.
            if (!udid.equals(prefs)) {
                // Sync into preferences
                localStore.save(udid);
            }

            return udid;
        }
    }

    private static class UdidGenerator {
        /**
         * Uses the device's default time zone for the 14-digit timestamp; uniqueness comes from
         * the random UUID digest.
         */
        public static String generate() {
            // Timestamp, digest of a random UUID and "00" (48 chars), then a 14-char checksum
            String app4399 = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + Md5Utils.md5String(UUID.randomUUID().toString()) + "00";
            // Appending the 14-char checksum to the 48-char body gives the 62 chars that `isValid`
            // requires.
            return app4399 + checksum(app4399);
        }

        public static boolean isValid(String udid) {
            // Rejects null and any length other than 48 + 14 = 62.
            if (udid == null || udid.length() != 62) {
                return false;
            }
            // Splits at 48: the body is recomputed and compared with the last 14 chars.
            String val = udid.substring(0, 24 * 2);
            String checksum = udid.substring(24 * 2);
            return checksum.equals(checksum(val));
        }

        /**
         * Takes the first 14 chars of the digest of a fixed prefix plus the data; any change to
         * the prefix invalidates every stored value.
         */
        private static String checksum(String data) {
            return Md5Utils.md5String("cn.example.uuid" + data).substring(0, 14);
        }
    }
}
