/*
 * Supplies request parameters and an app key, and signs a per-tick raw string with MD5.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public abstract class SignedParamProvider {

    public abstract JSONObject getParams();

    protected abstract String getRawParam(String tick);

    public String signParam(String tick) {
        // Subclasses decide which string is signed for a tick. The hash is returned in lower case.
        return Md5Utils.md5String(getRawParam(tick)).toLowerCase();
    }

    public abstract String getAppKey();
}
