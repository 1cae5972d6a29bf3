/*
 * Shows a popup dialog built from a PopupInfo. Its content goes to the base dialog, and
 * transparency sets the window dim. When last is non-zero, the constructor starts a timer that
 * reports SUCCESS to the callback once elapsed time reaches the listener's duration. Touches are
 * forwarded to the floating button controller, and dismissal waits 800 ms before it releases the
 * timer and closes the dialog.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TaskScheduler;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class AntiDialog extends BaseDialog {
    private ImageView progressBar;
    private final PopupInfo config;
    private TaskScheduler loader;
    private TaskScheduler.TimerListener loaderCallback;

    AntiDialog(Activity activity, PopupInfo config, ResultCallback<Void> callback) {
        super(activity, config.content);
        this.config = config;
        // The timer starts at construction, before the dialog is shown.
        loadProgress(callback);
    }

    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;
        window.setAttributes(params);
    }

    private void loadProgress(final ResultCallback<Void> callback) {
        // Guards against starting a second timer; when last is 0 no timer starts and the callback
        // is never called.
        if (loader != null || config.last == 0) {
            return;
        }

        loader = new TaskScheduler(1L);
        loaderCallback =
                new TaskScheduler.TimerListener(config.last) {
                    @Override
                    public void onTick(boolean isTicking, long rest, long current, long total) {
                        // The loader is released before the callback runs, so this listener
                        // reports SUCCESS at most once.
                        if (current >= duration) {
                            releaseLoader();
                            callback.onResult(Result.SUCCESS);
                        }
                    }
                };

        loader.addListener(loaderCallback);
        loader.start();
    }

    private void releaseLoader() {
        // Both timer completion and dismiss call this, so the guard makes a second call do
        // nothing.
        if (loader == null || loaderCallback == null) {
            return;
        }
        loader.stop();
        loader.removeListener(loaderCallback);
        loader = null;
        loaderCallback = null;
    }

    @Override
    public void dismiss() {
        // The no-argument Handler posts to the calling thread's Looper; the timer keeps running
        // during the 800 ms wait.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                releaseLoader();
                                AntiDialog.super.dismiss();
                            }
                        },
                        800L);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        SdkProvider.getInstance().getFabController().dispatchTouch(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The progress image is tinted again on every focus change, using the view found in
        // initViews.
        ProgressAnimator.start(
                progressBar,
                ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")),
                0);
    }

    @Override
    protected void initViews() {
        super.initViews();
        progressBar = findViewById(ResUtils.getIdRes("m4399_id_iv_cpb"));
        setDimAmount(config.transparency);
        // Calls showFab with the ANTI reason whenever the view is set up.
        SdkProvider.getInstance().getFabController().showFab(FabManager.FabHideReason.ANTI);
    }
}
