/*
 * Captures the host app's package name, version code and version name, plus an origin tag read
 * from marker files, into one object that AppUtils caches. load returns null when the package
 * manager cannot find this app's own package, and callers then fall back to defaults. The nested
 * cache looks up this package's process importance by process name.
 */
package cn.m4399.operate.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.List;

import cn.m4399.operate.m6.cache.RefreshableValue;

public class AppInfo {
    String packageName;
    int versionCode;
    String versionName;
    String origin;
    ProcessImportanceCache importanceCache = new ProcessImportanceCache();

    /**
     * Reads the package info with GET_CONFIGURATIONS; the origin is detected only on the success
     * path.
     */
    static AppInfo load() {
        AppInfo info = new AppInfo();
        Context app = Support.getContext();
        info.packageName = app.getPackageName();
        PackageManager pm = app.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(info.packageName, PackageManager.GET_CONFIGURATIONS);
            info.versionName = pi.versionName;
            info.versionCode = pi.versionCode;
            info.origin = detectOrigin();
            return info;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The first marker file is checked before the second, so if both exist the first one wins;
     * with no context or no marker the tag is Origin.
     */
    private static String detectOrigin() {
        Context context = Support.getContext();
        if (context != null) {
            File d = context.getFilesDir();
            if (new File(d, "com.m4399.gamecenter").exists()) {
                return "GameBox";
            } else if (new File(d, "com.diskplay.app").exists()) {
                return "YiWan";
            }
        }
        return "Origin";
    }

    /**
     * Non-static so that load can read the enclosing instance's packageName; the constructor
     * passes 1000 to RefreshableValue.
     */
    private class ProcessImportanceCache extends RefreshableValue<Integer> {
        public ProcessImportanceCache() {
            super(1000);
        }

        @Override
        protected Integer load() {
            // Stays 0 when no running process matches or any Throwable is raised, so 0 means the
            // importance is unknown.
            int proImportance = 0;
            try {
                ActivityManager activityManager =
                        (ActivityManager) Support.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
                    if (procInfos != null && procInfos.size() > 0) {
                        for (ActivityManager.RunningAppProcessInfo appProcInfo : procInfos) {
                            if (appProcInfo.processName.equals(packageName)) {
                                proImportance = appProcInfo.importance;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return proImportance;
        }
    }

}
