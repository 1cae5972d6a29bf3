package cn.m4399.operate.api;

/**
 * The coupon view a cloud game shows; SdkProvider holds the one instance.
 */
public class CloudGameCouponViewProvider {
}
