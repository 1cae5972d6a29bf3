package cn.m4399.operate;

/**
 * Hears one step of a recharge (user check, status load, order inquiry, coupon use): a code and
 * its message.
 */
public interface RechargeCallback {
    void onChecked(int code, String message);
}
