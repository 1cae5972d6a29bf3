/*
 * Looks up resource ids by name and type in the package of the context from Support. It also
 * converts between pixels and density-independent units and reads screen size. Display metrics
 * come from the application resources unless initDisplayMetrics has cached an activity's display
 * metrics, and all later conversions then use the cached values.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ResUtils {
    /**
     * Stays null until initDisplayMetrics runs; after that it replaces the resource metrics for
     * every conversion and size query.
     */
    private static DisplayMetrics cachedMetrics;

    private static int getIdentifier(String name, String type) {
        // Android returns 0 when no resource of that name and type exists, so callers get 0 rather
        // than an exception.
        return getResources().getIdentifier(name, type, appContext().getPackageName());
    }

    private static Context appContext() {
        return Support.getContext();
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }

    public static int getArrayId(String name) {
        return getIdentifier(name, "array");
    }

    public static int getColorId(String name) {
        return getIdentifier(name, "color");
    }

    public static int getDimenId(String name) {
        return getIdentifier(name, "dimen");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int pxToDip(float pxValue) {
        // Adds 0.5 before truncating to round to the nearest unit: 101 px at density 3 gives
        // 33.67, then 34.17, then 34.
        return (int) (pxValue / getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(float dpValue) {
        // Truncates instead of rounding: 10.5 dp at density 1.5 gives 15.75, returned as 15.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, getDisplayMetrics());
    }

    public static int getColor(int colorId) {
        return getResources().getColor(colorId);
    }

    public static Drawable getDrawable(int drawableId) {
        return getResources().getDrawable(drawableId);
    }

    public static Resources getResources() {
        return appContext().getResources();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return cachedMetrics == null ? getResources().getDisplayMetrics() : cachedMetrics;
    }

    /**
     * Reads the activity's default display metrics into a new object and caches them.
     */
    public static void initDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        cachedMetrics = dm;
    }

    public static int getDimenPixelSize(int dimenId) {
        // getDimensionPixelOffset truncates the pixel value rather than rounding it, and a value
        // below one pixel can become 0.
        return getResources().getDimensionPixelOffset(dimenId);
    }

    public static int getIdRes(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    public static String getString(int stringId) {
        return appContext().getString(stringId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return appContext().getString(resId, args);
    }

    /**
     * This and the alias methods below resolve names of type "id" or "string" through the same
     * lookup.
     */
    public static int getId(String name) {
        return getIdRes(name);
    }

    public static int getViewId(String name) {
        return getIdRes(name);
    }

    public static int id(String name) {
        return getIdRes(name);
    }

    public static int string(String name) {
        return getStringId(name);
    }

    public static int getStringIdByName(String name) {
        return getStringId(name);
    }
}
