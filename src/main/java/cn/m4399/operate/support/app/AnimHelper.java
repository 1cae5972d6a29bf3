package cn.m4399.operate.support.app;

import cn.m4399.operate.util.Support;

/**
 * Sets the slide animations of the SDK's activities and fragments (see AbsActivity).
 */
public class AnimHelper {

    public static void set(int slideInRight, int slideOutLeft, int slideInLeft, int slideOutRight) {
        Support.Options options = Support.getOptions();
        options.launchAnim = slideInRight;
        options.exitAnim = slideOutLeft;
        options.toastX = slideInLeft;
        options.toastY = slideOutRight;
    }
}
