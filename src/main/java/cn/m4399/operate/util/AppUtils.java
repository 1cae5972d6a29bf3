/*
 * Static helpers about the host app and other installed packages: metadata, foreground state, one
 * other package's version, process exit and APK install. Host metadata comes from a single lazily
 * loaded AppInfo, which is loaded again on each call while it is null. Foreground state and the
 * other package's version come from RefreshableValue subclasses whose load() queries
 * ActivityManager or PackageManager. Every lookup goes through Support.getContext(), so Support
 * must hold a context first.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

import cn.m4399.operate.m6.cache.RefreshableValue;

public class AppUtils {
    /**
     * Volatile but not locked, so concurrent first calls may each run AppInfo.load, and the last
     * write wins.
     */
    private static volatile AppInfo appInfoCache;
    /**
     * Null until setForegroundCheckInterval or the first isForegroundCached call creates it.
     */
    private static volatile ForegroundCheck foregroundCheck;
    private static final GameCenterVersion gameCenterVersion = new GameCenterVersion();

    public static ApplicationInfo getApplicationInfo() {
        return Support.getContext() != null ? Support.getContext().getApplicationInfo() : null;
    }

    /**
     * Returns null and logs an error when the package is not installed.
     */
    public static ApplicationInfo getApplicationInfoByPackage(String packageName) {
        try {
            return Support.getContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Support.log.logError("Package '{0}' not found, {1}", packageName, e.getMessage());
        }
        return null;
    }

    /**
     * Scans the running processes for one named after this app's package and returns its
     * importance; returns 0 when none matches or any Throwable is raised.
     */
    private static int getProcessImportance() {
        try {
            ActivityManager activityManager =
                    (ActivityManager) Support.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
                if (procInfos != null && procInfos.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo appProcInfo : procInfos) {
                        if (appProcInfo.processName.equals(Support.getContext().getPackageName())) {
                            return appProcInfo.importance;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }



    /**
     * Foreground means IMPORTANCE_FOREGROUND (100) or IMPORTANCE_VISIBLE (200), as well as 230;
     * the 0 fallback from getProcessImportance therefore counts as background.
     */
    private static boolean isForegroundImportance(int importance) {
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                // 230 is the perceptible importance level
                || importance == 230
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static void exitApp(Activity ac) {
        // The activity is finished first so it closes normally, then the process is killed;
        // killProcess runs whether or not the activity was alive.
        if (Checks.isActivityAlive(ac)) {
            ac.finish();
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setForegroundCheckInterval(long intervalInSec) {
        // Replaces any existing checker with a new one. Seconds become milliseconds, e.g. 5 gives
        // 5000, the same value isForegroundCached uses by default.
        foregroundCheck = new ForegroundCheck(intervalInSec * 1000);
    }

    public static int getGameCenterVersionCode() {
        // Goes through refresh(), while getCachedVersionName uses get(); when the package is
        // absent, the code stays 0 and the name stays null.
        return gameCenterVersion.refresh().versionCode;
    }

    public static String getGameCenterVersionName() {
        return gameCenterVersion.refresh().versionName;
    }

    public static String getCachedVersionName() {
        return gameCenterVersion.get().versionName;
    }

    public static boolean installApkFile(File file) {
        return installApk(file.getAbsolutePath());
    }

    public static boolean installApk(String path) {
        File file = new File(path);
        // A missing file returns false before any intent is built.
        if (!file.exists()) {
            return false;
        }
        Context me = Support.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hostName = me.getApplicationInfo().packageName;
                // The authority is host package + '.' + Options.authority + '.FileProvider', e.g.
                // com.example.game and sdk give com.example.game.sdk.FileProvider. getUriForFile
                // throws if no provider is registered under that authority, which leads to the
                // catch and false.
                String authority = hostName + "." + Support.getOptions().authority + ".FileProvider";
                Support.log.logInfo("Target apk path: {0}, hostName: {1}, authority: {2}", path, hostName, authority);
                data = FileProvider.getUriForFile(me, authority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Support.log.logInfo("Target apk path: {0}, apk exists? {1}", path, file.exists());
                data = Uri.fromFile(file);
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            me.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Support.log.logError(
                    "Install apk failed: {0}, app package: {1}, app targetSdkVersion: {2}, system version: {3}",
                    e.getMessage(), path, me.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT
            );
            return false;
        }
    }

    /**
     * Created lazily with a default of 5000; this is not synchronized, so two first calls may each
     * create a checker.
     */
    public static boolean isForegroundCached() {
        if (foregroundCheck == null) {
            foregroundCheck = new ForegroundCheck(5000);
        }

        return foregroundCheck.get();
    }

    /**
     * Uses the same test as isForegroundImportance, but queries afresh on every call with no
     * caching.
     */
    public static boolean isAppInForeground() {
        final int importance = getProcessImportance();
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == 230
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static PackageInfo getPackageInfo(String packageName) {
        try {
            return Support.getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The four getters share this lazy load; if load returns null, each call retries it and falls
     * back to '', 'Origin', -1 or '' respectively.
     */
    public static String getAppId() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.load();
        }
        return appInfoCache == null ? "" : appInfoCache.packageName;
    }

    public static String getAppOrigin() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.load();
        }
        return appInfoCache == null ? "Origin" : appInfoCache.origin;
    }

    public static int getAppVersionCode() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.load();
        }
        return appInfoCache == null ? -1 : appInfoCache.versionCode;
    }

    public static String getAppVersionName() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.load();
        }
        return appInfoCache == null ? "" : appInfoCache.versionName;
    }

    /**
     * Caches the foreground verdict; its load queries the process list through
     * getProcessImportance.
     */
    private static class ForegroundCheck extends RefreshableValue<Boolean> {
        public ForegroundCheck(long timeout) {
            super(timeout);
        }

        @Override
        protected Boolean load() {
            return AppUtils.isForegroundImportance(getProcessImportance());
        }
    }

    private static class VersionInfo {
        public int versionCode;
        public String versionName;
    }

    /**
     * The constructor passes 60000 to RefreshableValue; load never returns null, only an empty
     * VersionInfo when the package is missing.
     */
    private static class GameCenterVersion extends RefreshableValue<VersionInfo> {
        public GameCenterVersion() {
            super(60000);
        }

        @Override
        protected VersionInfo load() {
            PackageInfo info = AppUtils.getPackageInfo("com.m4399.gamecenter");
            VersionInfo inf = new VersionInfo();
            if (info != null) {
                inf.versionName = info.versionName;
                inf.versionCode = info.versionCode;
            }
            return inf;
        }
    }
}
