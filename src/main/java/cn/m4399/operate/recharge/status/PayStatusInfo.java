package cn.m4399.operate.recharge.status;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Payment status returned by the server, with its coupon and order details.
 */
public class PayStatusInfo implements ResponseParser {

    public String orderNo;
    public PaymentInfo payment;
    public CouponInfo coupon;
    public ChannelInfo channel;
    /**
     * Kept apart from pendingOrders, which hasPending is expected to inspect.
     */
    public ArrayList<OrderItem> orders;
    public ArrayList<OrderItem> pendingOrders;
    public String payUrl;

    @Override
    public boolean isValid() {
        throw null;
    }

    /**
     * PayStatusRepo.hasData counts a loaded status as data only when this returns true.
     */
    boolean hasPending() {
        throw null;
    }

    public static class PaymentInfo {
        public String orderId;
        public String payChannel;
        public String productName;
        int totalAmount;
        int discount;
        int finalAmount;
    }

    public static class CouponInfo {

        public String couponId;
        public String couponTitle;

        boolean used;
        JSONObject extra;
    }

    static class ChannelInfo {
        String channelCode;
        String channelName;
        String appName;
        String appKey;
    }

    static class OrderItem {
        int itemStatus;

        int quantity;
        String productName;
        String productId;
        String price;
        String currency;

        String tag;
        String remark;

        String sign;

        OrderDetail detail;
    }

    static class OrderDetail {
        boolean selected;
        String title;
        String message;

        void dispatch() {
            throw null;
        }
    }
}
