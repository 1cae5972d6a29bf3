/*
 * Keeps at most one fullscreen dialog holding a caller's view: show replaces any earlier dialog,
 * and cancelling with back reports success to the callback. hide tears the dialog down without
 * calling back, since dismiss does not fire the cancel listener.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.VideoHelper;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Shows a page's fullscreen video view in a fullscreen dialog; back ends it through the callback.
 */
public class FullscreenVideo {
    private static Dialog dialog;

    public static void show(Activity activity, VideoHelper videoHelper, View view, final ResultCallback<Void> callback) {
        // Clears any previous dialog first, so two never stack.
        hide();
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onResult(Result.SUCCESS);
            }
        });
        dialog.show();
    }

    public static void hide() {
        if (dialog != null) {
            // The field is cleared before dismissing, so a reentrant hide finds nothing to do;
            // removing the content views detaches the caller's view so it can be given a new
            // parent later.
            Dialog shown = dialog;
            dialog = null;
            ((ViewGroup) shown.findViewById(android.R.id.content)).removeAllViews();
            shown.dismiss();
        }
    }
}
