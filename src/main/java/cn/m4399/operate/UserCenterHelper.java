package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Leaves the space beside a user-center page free, so a tap there closes it: above it in portrait,
 * right of it in landscape. A fullscreen page gets no padding.
 */
public class UserCenterHelper {
    public static void applyPadding(Activity activity, View parent, boolean fullscreen) {
        if (fullscreen) {
            parent.setPadding(0, 0, 0, 0);
            return;
        }
        boolean portrait = SdkProvider.getInstance().getFabController().isPortrait();
        parent.setPadding(0,
                portrait ? WindowLayoutHelper.getWindowDimension(activity.getWindow(), "heightPadding") : 0,
                portrait ? 0 : WindowLayoutHelper.getWindowDimension(activity.getWindow(), "right"), 0);
    }
}
