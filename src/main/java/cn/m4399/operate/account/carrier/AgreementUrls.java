/*
 * Builds server URLs by joining a base address read from preferences with a fixed path, and signs
 * request parameters by joining them and hashing the result with MD5.
 */
package cn.m4399.operate.account.carrier;

import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.storage.PrefUtil;

public class AgreementUrls {
    /**
     * These three fields are computed once, when the class initializes. A later change of the
     * stored server environment does not reach them unless they are reassigned.
     */
    public static String tianyiAgreementUrl = AgreementUrls.buildUrl("agreement-tianyi.html");
    public static String unicomAgreementUrl = AgreementUrls.buildUrl("agreement-unicom.html");
    public static String cmccAgreementUrl = AgreementUrls.buildUrl("agreement-cmcc.html");

    static String getServerEnv() {
        return PrefUtil.getString("demo_key_server_env", "");
    }

    /**
     * For example, with base B, buildUrl("x.html") returns "B/onekey/sdk/android/v2.0/x.html". The
     * base is read again on every call.
     */
    public static String buildUrl(String suffix) {
        return String.format("%s/onekey/sdk/android/v2.0/%s", getServerEnv(), suffix);
    }

    public static String signParams(String... data) {
        final StringBuilder builder = new StringBuilder();
        for (String datum : data) {
            builder.append(datum);
        }
        builder.append("");
        return Md5Utils.md5String(builder.toString());
    }
}
