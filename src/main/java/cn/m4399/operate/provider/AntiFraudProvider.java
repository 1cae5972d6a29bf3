package cn.m4399.operate.provider;

import android.provider.Settings;

import cn.m4399.operate.util.Support;

/**
 * The device id used against fraud. Loaded only once the user has accepted the agreement.
 */
class AntiFraudProvider {
    private String deviceId = "";

    void load() {
        String id = Settings.Secure.getString(Support.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = id == null ? "" : id;
    }

    String getDeviceId() {
        return deviceId;
    }
}
