package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Makes the activity the SDK's current one before another screen is opened from it.
 */
public class ActivityHelper {
    public static void prepare(Activity activity) {
        SdkProvider.getInstance().attachActivity(activity);
    }
}
