package cn.m4399.operate;

import android.util.TypedValue;

import cn.m4399.operate.util.ResUtils;

public class DisplayUtils {
    /**
     * The cast truncates; e.g. 3dp at density 1.5 is 4.5, giving 4.
     */
    static int dpToPx(int dp) {
        return (int)
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        ResUtils.getResources().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest sp; e.g. 31px at scaledDensity 2.0 is 15.5 + 0.5, giving 16.
     */
    public static int pxToSp(float pxValue) {
        // Get the screen's scaled (font) density
        final float scale = ResUtils.getResources().getDisplayMetrics().scaledDensity;
        // Convert the pixels to sp, based on that density
        return (int) (pxValue / scale + 0.5f);
    }
}
