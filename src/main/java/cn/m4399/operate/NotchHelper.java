package cn.m4399.operate;

import android.content.Context;

/**
 * Notch facts for the ball's screen size: the cutout seen by CutoutHelper and the notch's size.
 */
public class NotchHelper {
    /**
     * Whether a ZTE device keeps its notch area in use; such devices are told apart by it.
     */
    public static boolean zteFlag;

    public static boolean hasNotch() {
        return CutoutHelper.hasCutout;
    }

    /**
     * A notch is as tall as the status bar beside it; its length along the short edge when height.
     */
    public static int getNotchSize(boolean height, Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
