package cn.m4399.operate;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the SDK keeps about the running game for the current user: the coupons already rendered,
 * as "uid-clientId" entries. Cleared when the user leaves.
 */
public class GameInfo {
    private final Set<String> couponRenderStatus = new LinkedHashSet<>();

    public void clearCache() {
        couponRenderStatus.clear();
    }

    /** The entries joined by commas. */
    public String getCouponRenderStatus() {
        return TextUtils.join(",", couponRenderStatus);
    }

    public String getCouponRenderState() {
        return getCouponRenderStatus();
    }
}
