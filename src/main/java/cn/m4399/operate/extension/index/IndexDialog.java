/*
 * Shows a web page in a full-width dialog and keeps its notch padding matched to the screen
 * rotation. Building the dialog registers an application-level receiver for the shared close
 * broadcast. A back or outside tap sends that broadcast instead of calling dismiss() directly, and
 * the receiver then dismisses. show() applies padding for the current rotation and registers a
 * rotation-vector listener once. dismiss() unregisters both the receiver and the listener and
 * clears their references, so a repeated dismiss skips both unregister calls.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

public class IndexDialog extends HtmlDialog implements SensorEventListener {
    private final boolean fullscreen;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * The sentinel -1 lies outside the display rotation values 0 to 3, so the first sensor event
     * always counts as a change and applies padding.
     */
    private int rotation = -1;
    /**
     * Set in the constructor (and again in show() after a dismiss) and nulled in dismiss(); a
     * non-null value is how dismiss() knows the receiver still has to be unregistered.
     */
    private BroadcastReceiver dismissReceiver;

    public IndexDialog(Activity activity, boolean isFullscreen, String url, int wvType) {
        super(activity, url, wvType, new AbsDialog.Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_uc_general_html"))
                .cancelable(true)
                .animation(ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .width(WindowManager.LayoutParams.MATCH_PARENT)
                .theme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme")));
        setOwnerActivity(activity);
        // Registration happens at construction, before show(), and is paired only with the
        // unregister in dismiss().
        registerDismissReceiver(activity);
        this.fullscreen = isFullscreen;
    }

    private void registerDismissReceiver(Activity activity) {
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // This dismiss() also unregisters this same receiver from inside its own
                    // onReceive. Any failure is caught and printed so the broadcast cannot crash
                    // the process.
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        int sdkInt = Build.VERSION.SDK_INT;
        Application application = activity.getApplication();
        // From Android 13 (TIRAMISU) a context-registered receiver must state an export flag;
        // older levels only have the two-argument overload.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(dismissReceiver, WindowLayoutHelper.buildCloseFilter("userCenter"), Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(dismissReceiver, WindowLayoutHelper.buildCloseFilter("userCenter"));
        }
    }

    /**
     * Closing goes through the broadcast, so every receiver registered with
     * WindowLayoutHelper.buildCloseFilter("userCenter") is reached, this dialog's dismissReceiver included.
     */
    protected void onBackClick() {
        WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
    }

    @Override
    protected void initData() {
        super.initData();
        //注册JS方法
        webView.addJavascriptInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        //点击空白处,关闭Dialog
        RelativeLayout parent = findViewById(ResUtils.getIdRes("m4399_ope_id_rl_parent"));
        // A tap on the root layout, outside the content, takes the same broadcast path as the back
        // action.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        // The padding depends on the fullscreen flag given at construction, which is why the field
        // is kept.
        UserCenterHelper.applyPadding(getOwnerActivity(), parent, fullscreen);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The sensor event only triggers the check; the value used is the display rotation.
            // For example, turning from 0 to 1 stores 1 and reapplies padding, while further
            // events at 1 return early.
            int r = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            FabManager.LOG.debug("{0}, {1}", String.valueOf(rotation), String.valueOf(r));
            if (rotation != r) {
                rotation = r;
            } else {
                return;
            }
            WindowLayoutHelper.setupNotchPadding(getWindow(), r);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // not care
    }

    @Override
    public void show() {
        super.show();
        if (dismissReceiver == null && getOwnerActivity() != null) {
            registerDismissReceiver(getOwnerActivity());
        }
        // 初始化透明区域
        WindowLayoutHelper.setupNotchPadding(getWindow(), WindowLayoutHelper.getScreenRotation());
        // The null check keeps a repeated show() from registering the listener twice; dismiss()
        // nulls sensorManager, so a show after dismiss registers again.
        if (sensorManager == null) {
            sensorManager = (SensorManager) Support.getContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Because dismissReceiver is nulled after unregistering, a second dismiss (for example
        // from the broadcast after a manual close) skips unregisterReceiver. That call would
        // otherwise throw IllegalArgumentException for a receiver that is no longer registered.
        if (getOwnerActivity() != null && dismissReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system bars are set up after super.onCreate, once the dialog window has been
        // created.
        WindowLayoutHelper.setupSystemBars(getWindow());
    }

}
