/*
 * Answers questions about the host package from its assets and PackageManager. Each missing method
 * looks up every given name and collects the ones that fail. The other methods answer from the
 * package's manifest data. A package that cannot be found gives an empty list or false.
 */
package cn.m4399.operate;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import cn.m4399.operate.util.Support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the host app declares: its assets, permissions, services, activities and providers.
 */
class PackageUtils {
    static List<String> missingAssets(String[] names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            try {
                // Opening and closing the stream only tests that the asset exists. Any
                // IOException, not just not-found, counts the asset as missing.
                Support.getContext().getAssets().open(name).close();
            } catch (IOException e) {
                missing.add(name);
            }
        }
        return missing;
    }

    static List<String> grantedPermissions(PackageManager pm, String packageName) {
        try {
            // Returns what the manifest requests; nothing here checks whether each permission was
            // granted. Null requestedPermissions gives an empty list. The Arrays.asList result is
            // fixed-size.
            String[] requested = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested == null ? new ArrayList<String>() : Arrays.asList(requested);
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    static List<String> missingServices(PackageManager pm, String packageName, String[] names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            try {
                // Flag 0 only asks that the component exists; NameNotFoundException marks the
                // service as undeclared.
                pm.getServiceInfo(new ComponentName(packageName, name), 0);
            } catch (PackageManager.NameNotFoundException e) {
                missing.add(name);
            }
        }
        return missing;
    }

    static List<String> missingActivities(PackageManager pm, String packageName, String[] names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            try {
                pm.getActivityInfo(new ComponentName(packageName, name), 0);
            } catch (PackageManager.NameNotFoundException e) {
                missing.add(name);
            }
        }
        return missing;
    }

    /**
     * True when every activity of the package takes size changes (multi-window) without restart.
     */
    static boolean isSizeModeSupported(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // A package with no activities counts as supported because the loop never runs. One
            // activity without CONFIG_SCREEN_SIZE in configChanges is enough for false.
            for (ActivityInfo activity : info.activities == null ? new ActivityInfo[0] : info.activities) {
                if ((activity.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) == 0) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean hasFileProvider(PackageManager pm, String packageName) {
        // The authority must resolve to a provider of this same package. A provider with that
        // authority in another app does not count.
        ProviderInfo provider = pm.resolveContentProvider(packageName + ".operate.FileProvider", 0);
        return provider != null && packageName.equals(provider.packageName);
    }
}
