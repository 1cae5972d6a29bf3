/*
 * Offers one shared helper that asks the TTAdSdk ad manager to request the permissions it needs,
 * provided that SDK's class can be found.
 */
package com.elvatix.adunion.permission;

import android.content.Context;

import lib.common.kit.util.Log2;
import lib.common.kit.util.SdkClassChecker;

import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdPermissionHelper {

    private static final class Holder {
        private static final AdPermissionHelper INSTANCE = new AdPermissionHelper();
    }

    public static AdPermissionHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * request permissions need by Ad SDKs
     */
    public boolean requestPermission(Context context) {

        // The class name is checked before TTAdSdk is touched, so a missing SDK yields false
        // rather than a call into it.
        if (SdkClassChecker.isClassMissing("com.bytedance.sdk.openadsdk.TTAdSdk")) {
            Log2.debug(String.format("can not find the class: %s", "com.bytedance.sdk.openadsdk.TTAdSdk"));
            return false;
        }
        TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
        return true;
    }


}
