package cn.m4399.operate.api;

/**
 * The coupon view a cloud game shows; SdkProvider holds the one instance.
 */
public class CloudGameCouponViewProvider {

    /**
     * Called when a coupon was claimed. This game shows no cloud-game coupon view, so nothing is
     * redrawn.
     */
    public void refresh() {
    }
}
