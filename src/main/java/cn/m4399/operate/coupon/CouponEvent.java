/*
 * Event type for coupon signals with four codes. obtain creates a new instance on each call, and
 * tag builds the EventTag, keyed by this class and a code, that listeners match on.
 */
package cn.m4399.operate.coupon;

import android.support.annotation.Keep;

import cn.m4399.operate.util.event.Event;
import cn.m4399.operate.util.event.EventTag;

@Keep
public class CouponEvent extends Event {
    public static final int USER_CENTER_CANCEL = 1;
    public static final int USER_CENTER_OPEN = 2;
    public static final int BOX_DOWNLOAD_CLOSE = 3;
    public static final int BOX_DOWNLOAD_OPEN = 4;

    public CouponEvent(int code) {
        super(code);
    }

    public static CouponEvent obtain(int code) {
        return new CouponEvent(code);
    }

    public static EventTag tag(int code) {
        return new EventTag(CouponEvent.class, code);
    }
}
