/*
 * Applies the same full-screen flags to an activity's or a dialog's window.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen window setup for the SDK's activities and dialogs: no status bar, immersive
 * navigation.
 */
public class WindowSetup {

    public static void applyToActivity(Activity activity) {
        apply(activity.getWindow());
    }

    public static void applyToDialog(Dialog dialog) {
        apply(dialog.getWindow());
    }

    private static void apply(Window window) {
        // A null window is skipped rather than failing.
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // LAYOUT_STABLE keeps the layout from jumping as the bars appear, and IMMERSIVE_STICKY
        // lets a swipe show the navigation bar briefly before it hides again.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
