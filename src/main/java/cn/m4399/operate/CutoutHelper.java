/*
 * Detects a display cutout by briefly showing an invisible dialog and reading its window insets
 * once it is laid out. measureCutout creates the dialog and posts a read of the decor view's root
 * insets. That read stores whether a cutout exists in the static hasCutout, optionally reports its
 * size through the callback, then dismisses the dialog. A one-second main-thread timer dismisses
 * the dialog if the posted read has not finished; the two runnables share an AtomicBoolean for
 * this.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.WindowSetup;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

@TargetApi(28)
class CutoutHelper {
    /**
     * Whether the current device has a cutout screen.
     */
    static boolean hasCutout;

    private int cutoutLayoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * Alpha 0 keeps the dialog invisible, and it gets the same short-edges cutout mode that
     * applyCutoutMode sets.
     */
    private AbsDialog createHiddenDialog(Activity activity) {
        AbsDialog dialog = new AbsDialog(activity, new AbsDialog.Builder()
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .setMessage(ResUtils.getLayoutId("m4399_ope_support_dialog_confirm_message"))) {
            @Override
            protected void initViews() {
            }

            @Override
            protected void initData() {
            }
        };

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Keep the dialog invisible.
        lp.alpha = 0;
        lp.layoutInDisplayCutoutMode = cutoutLayoutMode();
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }

    /**
     * Uses only the first bounding rect: its horizontal extent in landscape and its vertical
     * extent in portrait, e.g. a landscape rect with left 0 and right 80 gives 80. A cutout with
     * no rects succeeds with 0, and a null cutout fails with 0.
     */
    private void reportCutoutWidth(DisplayCutout cutout, ResultCallback<Integer> callback) {
        Result<Integer> result;

        if (null != cutout) {
            int cutoutWidth = 0;
            final List<Rect> rects = cutout.getBoundingRects();
            if (rects.size() > 0) {
                if (SdkHolder.getInstance().getConfig().isLandscape()) {
                    cutoutWidth = rects.get(0).right - rects.get(0).left;
                } else {
                    cutoutWidth = rects.get(0).bottom - rects.get(0).top;
                }
            }

            result = new Result<>(Result.SUCCESS, cutoutWidth);
        } else {
            result = new Result<>(Result.FAILURE, 0);
        }

        callback.onResult(result);
    }

    void measureCutout(final Activity activity, final ResultCallback<Integer> callback,
                       final boolean reportWidth) {
        final AbsDialog dialog = createHiddenDialog(activity);

        final View decorView = dialog.getWindow().getDecorView();

        final AtomicBoolean finished = new AtomicBoolean(false);

        // If the decor view or its root insets are null, the callback is never invoked, even when
        // reportWidth is true.
        if (decorView != null) {
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    final WindowInsets rootInsets = decorView.getRootWindowInsets();
                    if (rootInsets != null) {
                        hasCutout = rootInsets.getDisplayCutout() != null;
                        if (reportWidth) {
                            reportCutoutWidth(rootInsets.getDisplayCutout(), callback);
                        }
                    }
                    dialog.dismiss();
                    // Marks completion so the timeout runnable skips its dismiss.
                    finished.set(true);
                }
            });
        }

        // Dismiss the dialog anyway if it has not been handled within a second.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // finished is still false when the posted read has not run yet or the decor view
                // was null.
                if (!finished.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000);
    }

    /**
     * Applies the cutout mode to the given window attributes.
     */
    void applyCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = cutoutLayoutMode();
    }

    void applyFullscreen(Activity activity) {
        WindowSetup.applyToActivity(activity);
    }
}
