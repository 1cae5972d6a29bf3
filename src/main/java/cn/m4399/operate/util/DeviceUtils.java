/*
 * Classifies the current connection as one of the strings "NO NETWORK", "WIFI", "2G", "3G", "4G",
 * "5G" or "MOBILE". The predicate helpers classify by comparing these exact strings, so changing a
 * returned literal breaks them. The build fields are a static snapshot read once when the class
 * loads.
 */
package cn.m4399.operate.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    public static final String model = Build.MODEL;
    public static final String release = Build.VERSION.RELEASE;
    @SuppressLint("AnnotateVersionCheck") public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String sdkIntString = String.valueOf(sdkInt);

    /**
     * Checks in a fixed order: active network present and available, then Wi-Fi, then mobile.
     * Wi-Fi wins when both are up.
     */
    public static String getNetworkType() {
        final String undetected = "NO NETWORK";
        ConnectivityManager cm = (ConnectivityManager) Support.getContext()
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return undetected;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one marked unavailable, returns "NO NETWORK" without looking
        // further.
        if (info == null || !info.isAvailable()) {
            return undetected;
        }
        // "WIFI"
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            if (state != null) {
                // A connection still being set up already counts, so a connecting Wi-Fi is
                // reported as "WIFI".
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return "WIFI";
                }
            }
        }
        // "MOBILE"
        NetworkInfo netMob = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netMob != null && netMob.getState() != null) {
            NetworkInfo.State state = netMob.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                // Maps the mobile radio subtype to a generation; for example NETWORK_TYPE_HSPA
                // gives "3G" and NETWORK_TYPE_LTE gives "4G".
                switch (netMob.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";

                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    String subTypeName = netMob.getSubtypeName();
                    // Subtypes not in the table fall back to their reported name: "WCDMA" in any
                    // letter case gives "3G", and any other name gives "MOBILE".
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                            || subTypeName.equalsIgnoreCase("WCDMA")
                            || subTypeName.equalsIgnoreCase("CDMA2000")) {
                        return "3G";
                    }
                    return "MOBILE";
                }
            }
        }
        // Also reached when an active network exists but neither Wi-Fi nor mobile is connecting or
        // connected, for example another transport. That case reports "NO NETWORK".
        return undetected;
    }

    public static boolean isMobileNetwork() {
        return isMobileType(getNetworkType());
    }

    /**
     * Check if the status represents a mobile network.
     *
     * @param status Use {@link #getNetworkType()} as default
     * @return Indicate whether current network device is in a mobile status
     * @see ConnectivityManager for more
     */
    public static boolean isMobileType(String status) {
        return "2G".equals(status)
                || "3G".equals(status)
                || "4G".equals(status)
                || "5G".equals(status)
                || "MOBILE".equals(status);
    }

    public static boolean isWifiNetwork() {
        return isWifiType(getNetworkType());
    }

    public static boolean isWifiType(String status) {
        return "WIFI".equals(status);
    }

    public static boolean isNoNetwork() {
        // Depends on the literal matching the undetected value in getNetworkType.
        return "NO NETWORK".equals(getNetworkType());
    }
}
