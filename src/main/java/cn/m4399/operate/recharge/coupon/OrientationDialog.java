/*
 * Keeps a web dialog laid out for the current screen rotation and lets a finger-up in its margin
 * close it. show() applies notch padding and the close buttons, then registers a close receiver
 * and a rotation-vector sensor listener. dismiss() unregisters both and nulls their references, so
 * each show/dismiss pair registers and releases them once. Each sensor event re-reads the display
 * rotation and re-applies the layout only when the rotation changed. The flag set through
 * setKeepFullScreen feeds every close-button setup.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.Support;

public class OrientationDialog extends BaseDialog implements SensorEventListener {

    private BroadcastReceiver orientationReceiver;

    /**
     * Starts at -1, which no display rotation equals, so the first sensor event always re-applies
     * the layout.
     */
    private int lastRotation = -1;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private boolean keepFullScreen;

    public OrientationDialog(Activity activity, String url, int params, AbsDialog.Builder builder) {
        super(activity, url, params, builder);

        // The owner activity is read by show, dismiss and the sensor callback, so it has to be set
        // here.
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        super.show();

        // Refresh display
        Window window = getWindow();
        int rotation = WindowLayoutHelper.getScreenRotation();
        WindowLayoutHelper.setupNotchPadding(window, rotation);
        WindowLayoutHelper.setupCloseButtons(this, keepFullScreen);

        // Register content updating receiver
        if (orientationReceiver == null) {
            orientationReceiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        }

        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // Register device rotation listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sensorManager == null) {
            sensorManager = (SensorManager) Support.getContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Unregister orientation receiver
        if (null != orientationReceiver) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), orientationReceiver);
            orientationReceiver = null;
        }
        // Unregister device rotation listener
        if (null != sensorManager) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor's values are ignored; the owner activity's display rotation is what drives
        // the layout, so the sensor only serves as a prompt to re-check it.
        Display display = getOwnerActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        FabManager.LOG.debug("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
        if (lastRotation != rotation) {
            lastRotation = rotation;

            WindowLayoutHelper.setupNotchPadding(getWindow(), rotation);
            WindowLayoutHelper.setupCloseButtons(this, keepFullScreen);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up is examined, and the event is still handed to the base class in every
        // case.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean toClose;
            // In portrait, whether set by the SDK config or reported by the floating controller, a
            // touch above the computed heightPadding closes. Otherwise a touch to the right of the
            // computed viceWidth closes.
            if (SdkHolder.getInstance().getConfig().isPortrait()) {
                toClose = true;
            } else {
                toClose = SdkProvider.getInstance().getFabController().isPortrait();
            }

            if (toClose) {
                toClose = event.getY() < WindowLayoutHelper.computeDimension(true, "heightPadding");
            } else {
                toClose = event.getX() > WindowLayoutHelper.computeDimension(false, "viceWidth");
            }

            if (toClose) {
                // Closing is sent as broadcasts to the owner activity rather than by calling
                // dismiss here.
                WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
            }
        }
        return super.onTouchEvent(event);
    }

    protected void setKeepFullScreen(boolean keepFullScreen) {
        this.keepFullScreen = keepFullScreen;
    }
}
