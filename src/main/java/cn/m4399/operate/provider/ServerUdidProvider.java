package cn.m4399.operate.provider;

import cn.m4399.operate.util.storage.PrefUtil;

/**
 * The udid the server gave this device, kept in the preferences.
 */
class ServerUdidProvider {
    private String udid = "";

    void init() {
        udid = PrefUtil.getString("key_server_udid", "");
    }

    String getUdid() {
        return udid;
    }

    void cacheUdid(String udid) {
        this.udid = udid == null ? "" : udid;
        PrefUtil.putString("key_server_udid", this.udid);
    }
}
