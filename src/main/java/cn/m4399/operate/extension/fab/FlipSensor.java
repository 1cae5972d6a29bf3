package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cn.m4399.operate.util.Support;

/**
 * A flip of the device is told by its gravity sensor, or its accelerometer.
 */
class FlipSensor {
    static boolean isSupported() {
        SensorManager manager = (SensorManager) Support.getContext().getSystemService(Context.SENSOR_SERVICE);
        return manager != null && (manager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
                || manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
    }
}
