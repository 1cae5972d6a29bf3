package lib.common.kit.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * A test-only build (android:testOnly) is the configuration environment, where ads are not played.
 */
public final class EnvironmentChecker {
    public static boolean isConfigEnvironment(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_TEST_ONLY) != 0;
    }
}
