/*
 * Holds SDK-wide settings in static fields shared across the process: an Android Context, app id,
 * debug flag and a config version that starts at "1". setContext must run before applyConfigFile,
 * because that method resolves its file against the context's files directory.
 */
package com.elvatix.adunion.config;

import android.content.Context;

import java.io.File;

public class AdSdkConfig {

    private static Context context;
    private static String configVersion;
    private static String appId;
    private static String appKey;
    private static boolean debugMode;
    private static String channelId;
    private static String channelName;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AdSdkConfig.context = context;
    }

    static {
        configVersion = "1";
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static void setDebugMode(boolean mode){
        debugMode = mode;
    }

    /**
     * Only the file's presence in getFilesDir() is checked, and its content is not read. If the
     * file exists, the given version replaces configVersion and true is returned. Otherwise
     * configVersion keeps its value and false is returned.
     */
    public static boolean applyConfigFile(String fileName, String version) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            configVersion = version;
            return true;
        } else {
            return false;
        }
    }

    public static String getPackageName() {
        // Returns an empty string rather than failing when no context has been set yet.
        return context == null ? "" : context.getPackageName();
    }

    public static String getSdkVersion() {
        return "1.7.2.0";
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getConfigVersion() {
        return configVersion;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static String getChannelName() {
        return channelName;
    }
}
