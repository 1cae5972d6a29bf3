/*
 * Reads the channel name from the app's manifest meta-data in init and hands it out through
 * getCanal. Before init, or when the lookup fails, the value stays the empty string.
 */
package cn.m4399.operate.provider;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.util.Support;

/**
 * The distribution channel (canal) the game was packaged for: the CANAL_IDENTIFIER meta-data of
 * the application, "" when absent.
 */
class CanalProvider {
    private String canal = "";

    void init() {
        try {
            ApplicationInfo info = Support.getContext().getPackageManager().getApplicationInfo(
                    Support.getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get("CANAL_IDENTIFIER");
                // String.valueOf turns meta-data that the manifest parser stored as a number, such
                // as an Integer, into text as well.
                canal = value == null ? "" : String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged, and canal keeps its previous value.
            SdkProvider.log.warn("canal not read", e);
        }
    }

    String getCanal() {
        return canal;
    }
}
