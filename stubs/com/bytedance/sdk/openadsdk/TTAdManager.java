// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk); the SDK is not rebuilt.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Activity activity) {
        return new TTAdNative(activity);
    }

    public void requestPermissionIfNecessary(Context context) {
    }
}
