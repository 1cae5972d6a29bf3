package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

/**
 * Screen helpers: system bar sizes, rotation and window adjustments for notched screens.
 */
public class DeviceUtils {

    private static int systemDimen(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimen(context.getResources(), "status_bar_height");
    }

    /**
     * 1 when the status bar is taller than the standard 24dp (a notched screen), else 0.
     */
    public static int getStatusBarMode() {
        return getStatusBarHeight(Support.getContext()) > ResUtils.dipToPx(24) ? 1 : 0;
    }

    public static int getDisplayMode() {
        return getStatusBarMode();
    }

    /**
     * The navigation bar's size: its height below a portrait screen, its width beside a landscape
     * one.
     */
    public static int getNavBarHeight(boolean portrait, Context context) {
        return systemDimen(context.getResources(), portrait ? "navigation_bar_height" : "navigation_bar_width");
    }

    public static int getNavBarHeight() {
        Context context = Support.getContext();
        return getNavBarHeight(context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT, context);
    }

    public static int getRotation() {
        WindowManager wm = (WindowManager) Support.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Lets the window lay out into the short-edge cutout (Android P and later).
     */
    public static void adjustLayoutParams(WindowManager.LayoutParams params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    public static void adjustWindow(Activity activity) {
        adjust(activity.getWindow());
    }

    /**
     * Spreads the dialog's window over the whole screen.
     */
    public static void adapt(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            adjust(window);
        }
    }

    private static void adjust(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        adjustLayoutParams(params);
        window.setAttributes(params);
    }
}
