/*
 * Reads the app's display label through the package manager and returns it as a String.
 */
package lib.common.kit.util;

import android.content.Context;

public final class AppUtils {
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
