package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Readies the SDK before one of its web pages opens over the given activity.
 */
public class WebPageHelper {
    public static void prepare(Activity activity) {
        SdkProvider.getInstance().attachActivity(activity);
    }
}
