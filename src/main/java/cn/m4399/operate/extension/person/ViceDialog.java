/*
 * Hosts a web page in a dialog that stretches to the window width and re-lays itself out when the
 * screen turns. Two constructors give a pinned dialog with no window animation. The third gives an
 * unpinned one with a chosen theme and an enter animation. show() applies the layout, registers a
 * close receiver and a rotation-vector sensor listener, and dismiss() unregisters both. Sensor
 * events and taps outside the content both go through WindowLayoutHelper, which reapplies the
 * layout or sends the close broadcast.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

/**
 * Sensor callbacks arrive on this dialog itself, so the same instance is registered with and
 * unregistered from the SensorManager.
 */
public class ViceDialog extends HtmlDialog implements SensorEventListener {
    /**
     * Passed to every WindowLayoutHelper.applyWindowLayout call, so it is fixed for the dialog's
     * life.
     */
    private final boolean fullScreen;
    /**
     * True for the first two constructors and false for the third; it decides rotation handling,
     * outside-tap closing and notch padding.
     */
    private final boolean pinned;

    /**
     * Non-null only between show() and dismiss(); the null check in show() keeps repeated show()
     * calls from registering twice.
     */
    private BroadcastReceiver receiver;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Starts at -1, which no Surface rotation constant equals, so the first sensor event that
     * passes the pinned check always applies a layout.
     */
    private int lastRotation = -1;

    /**
     * Pinned variant that reuses a caller's builder and passes flag 0 to HtmlDialog; the builder's
     * layout, width, theme and animation are overwritten here.
     */
    public ViceDialog(Activity activity, String url, AbsDialog.Builder builder, boolean fullScreen) {
        super(
                activity,
                url,
                0,
                builder.setMessage(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                        .setWindowAnimations(0));
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
        pinned = true;
    }

    /**
     * Pinned variant with a fresh builder and HtmlDialog flag 2.
     */
    public ViceDialog(Activity activity, String url, boolean fullScreen) {
        super(
                activity,
                url,
                2,
                new AbsDialog.Builder()
                        .setMessage(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                        .setWindowAnimations(0));
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
        pinned = true;
    }

    /**
     * Unpinned variant: transparent picks the translucent theme, and flag is passed through to
     * HtmlDialog unchanged.
     */
    public ViceDialog(
            Activity activity, String url, boolean fullScreen, int flag, boolean transparent) {
        super(
                activity,
                url,
                flag,
                new AbsDialog.Builder()
                        .setMessage(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(
                                transparent
                                        ? ResUtils.getStyleId(
                                                "m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                                        : ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setWindowAnimations(
                                ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog")));
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
        pinned = false;

        // Set only for the unpinned variant, before show() first applies the window layout.
        WindowLayoutHelper.setNeedRefresh(true);
    }

    @Override
    public void dismiss() {
        // Teardown runs after the dialog is gone; each listener is nulled so a later show()
        // registers it again.
        super.dismiss();

        if (null != receiver) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
            receiver = null;
        }

        if (null != sensorManager) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Fires at SENSOR_DELAY_NORMAL rate even when the device is still, so the rotation is read
     * from the display rather than from the event values.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int rotation =
                getOwnerActivity()
                        .getWindowManager()
                        .getDefaultDisplay()
                        .getRotation();
        FabManager.LOG.debug("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
        // A pinned dialog ignores the natural orientation, and lastRotation is not updated.
        // Turning back to 0 after 90 leaves lastRotation at 90, so a later 90 is skipped as a
        // repeat.
        if (pinned && rotation == Surface.ROTATION_0) {
            return;
        }

        // To avoid notifying rotation multiple times.
        if (lastRotation == rotation) {
            return;
        }

        lastRotation = rotation;

        WindowLayoutHelper.applyWindowLayout(this, pinned, fullScreen, rotation);
    }

    /**
     * Only unpinned dialogs close on outside taps, checked on ACTION_UP so a drag that starts
     * inside is not taken as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pinned && event.getAction() == MotionEvent.ACTION_UP) {
            // In portrait, a tap above the top padding closes. In landscape, a tap right of the
            // vice panel width closes. Both sizes are read from the window by name.
            boolean shouldClose =
                    SdkProvider.getInstance().getFabController().isPortrait()
                            ? event.getY()
                                    < WindowLayoutHelper.getWindowDimension(
                                            getWindow(), "heightPadding")
                            : event.getX()
                                    > WindowLayoutHelper.getWindowDimension(
                                            getWindow(), "viceWidth");
            if (shouldClose) {
                // Closing goes through a broadcast rather than dismiss(), so every receiver
                // registered for it, including this dialog's own, can react.
                WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void initData() {
        // super.initData() runs first so webView is set up before its background, bridges and
        // chrome client are changed.
        super.initData();

        webView.makeTransparent();
        // Exposes the user-center bridge to page scripts as opeNativeApi; its result callback does
        // nothing.
        webView.addJavascriptInterface(
                new UserCenterJsInterface(
                        getOwnerActivity(),
                        webView,
                        this,
                        "",
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {}
                        }),
                "opeNativeApi");
        webView.addJavascriptInterface(
                new ImmExtension(getOwnerActivity(), webView), "immExtension");
        // Replaces the default chrome client so load progress drives the placeholder instead.
        webView.setWebChromeClient(new ViceWebChromeClient(this, webView));

        // Lock the navigation action.
        View bar = findViewById(ResUtils.getIdRes("m4399_navigation_bar"));
        if (null != bar) {
            // An empty listener still makes the bar clickable, so taps on it are consumed and do
            // not reach views underneath.
            bar.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {}
                    });
        }

        // Replace image as indeterminate progressbar.
        ImageView iv = findViewById(ResUtils.getIdRes("m4399_ope_id_iv_cpb"));
        int color = ResUtils.getColorId("m4399_ope_color_c6c6c6");
        ProgressAnimator.start(iv, ResUtils.getColor(color), 1);
    }

    @Override
    public void show() {
        // Window changes come after super.show(), so they apply to the window the dialog is now
        // showing.
        super.show();

        Window window = getWindow();
        if (!pinned) {
            // Notch padding is applied only to unpinned dialogs, using the current screen
            // rotation.
            WindowLayoutHelper.setupNotchPadding(window, WindowLayoutHelper.getScreenRotation());
        }

        WindowLayoutHelper.applyWindowLayout(
                this, pinned, fullScreen, WindowLayoutHelper.getScreenRotation());

        if (null == receiver) {
            receiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        }

        if (null != window) {
            // Lays the window out over the whole screen while still keeping it inside the decor
            // insets.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }

        // Registered only from API 17 up and only once per show/dismiss cycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && null == sensorManager) {
            sensorManager =
                    (SensorManager)
                            Support.getContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Static, so it holds the dialog only through its own field and not through an outer-class
     * reference.
     */
    private static class ViceWebChromeClient extends AlWebView.AlWebChromeClient {
        private final Dialog dialog;

        public ViceWebChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Does not call super, so only placeholder visibility reacts to the new progress
            // value.
            WindowLayoutHelper.updatePlaceholderVisibility(dialog, newProgress);
        }
    }
}
