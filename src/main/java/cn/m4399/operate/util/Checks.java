/*
 * Boolean checks on activity state, installed packages, intent resolution, network connectivity
 * and runtime permissions. Each check reads Support.getContext() where it needs a context, and
 * package lookups answer false when a package is absent.
 */
package cn.m4399.operate.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class Checks {
    @SuppressLint("AnnotateVersionCheck")
    private static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A null or empty action returns false; a null packageName leaves the intent unrestricted, so
     * an activity in any app counts.
     */
    public static boolean canResolveAction(String action, String packageName) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            return canResolveIntent(intent);
        }
        return false;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Only an Activity can pass; any other context, such as the application context, yields false.
     */
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return false;
    }

    /**
     * Delegates to AppUtils, which logs an error for each absent package.
     */
    public static boolean hasPackage(String packageName) {
        return AppUtils.getApplicationInfoByPackage(packageName) != null;
    }

    public static boolean isGameCenterInstalled() {
        return hasPackage("com.m4399.gamecenter");
    }

    public static boolean canResolveIntent(Intent intent) {
        return intent.resolveActivity(Support.getContext().getPackageManager()) != null;
    }

    public static boolean isNetworkAvailable() {
        final ConnectivityManager mgr = (ConnectivityManager) Support.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgr == null) {
            return false;
        }

        // Requires both an active network and isAvailable; with no active network the result is
        // false.
        final NetworkInfo activityNetwork = mgr.getActiveNetworkInfo();
        return activityNetwork != null && activityNetwork.isAvailable();
    }

    /**
     * Below Android M, permissions are granted at install time, so the loop is skipped and true is
     * returned; an empty argument list also gives true.
     */
    public static boolean hasPermissions(String... permissions) {
        if (isAtLeastMarshmallow()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(Support.getContext(), permission)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isQQInstalled() {
        return hasPackage("com.tencent.mobileqq");
    }

    public static boolean isWeChatInstalled() {
        return hasPackage("com.tencent.mm");
    }
}
