/*
 * Turns the pay-status JSON response into plain public fields. isSuccess accepts a response only
 * when code equals 200 and result is not empty. parse then reads the order number, pay URL, the
 * payment, coupon and channel objects and the two order arrays from the object it is given. Absent
 * nested objects leave their fields null, while absent arrays become empty lists, so hasPending
 * only needs a size check. isValid treats the status as usable when either an order number or a
 * payment object is present.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.ActivityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payment status returned by the server, with its coupon and order details.
 */
public class PayStatusInfo implements ResponseParser {

    public String orderNo;
    public PaymentInfo payment;
    public CouponInfo coupon;
    public ChannelInfo channel;
    public ArrayList<OrderItem> orders;
    public ArrayList<OrderItem> pendingOrders;
    public String payUrl;

    public boolean isValid() {
        // Example: a response with an empty order_no but a payment object present is valid. With
        // both missing, orderNo is an empty string and payment stays null, so it is not valid.
        return !TextUtils.isEmpty(orderNo) || payment != null;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JsonValidator().addEquals(200, "code").addNotEmpty("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // For missing keys, optString gives an empty string, optInt gives zero and optBoolean
        // gives false, so these fields are set to defaults rather than left unset.
        orderNo = json.optString("order_no");
        payUrl = json.optString("pay_url");
        JSONObject o = json.optJSONObject("payment");
        if (o != null) {
            payment = new PaymentInfo();
            payment.orderId = o.optString("order_id");
            payment.payChannel = o.optString("pay_channel");
            payment.productName = o.optString("product_name");
            payment.totalAmount = o.optInt("total_amount");
            payment.discount = o.optInt("discount");
            payment.finalAmount = o.optInt("final_amount");
        }
        // o is reused for each nested object, and each block runs only when that key holds an
        // object.
        if ((o = json.optJSONObject("coupon")) != null) {
            coupon = new CouponInfo();
            coupon.couponId = o.optString("coupon_id");
            coupon.couponTitle = o.optString("coupon_title");
            coupon.used = o.optBoolean("used");
            coupon.extra = o.optJSONObject("extra");
        }
        if ((o = json.optJSONObject("channel")) != null) {
            channel = new ChannelInfo();
            channel.channelCode = o.optString("channel_code");
            channel.channelName = o.optString("channel_name");
            channel.appName = o.optString("app_name");
            channel.appKey = o.optString("app_key");
        }
        orders = parseOrders(json.optJSONArray("orders"));
        pendingOrders = parseOrders(json.optJSONArray("pending_orders"));
    }

    private static ArrayList<OrderItem> parseOrders(JSONArray array) {
        ArrayList<OrderItem> items = new ArrayList<>();
        // A null array yields an empty list instead of null. Entries that are not JSON objects are
        // skipped, so the list can be shorter than the array.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            OrderItem item = new OrderItem();
            item.itemStatus = o.optInt("item_status");
            item.quantity = o.optInt("quantity");
            item.productName = o.optString("product_name");
            item.productId = o.optString("product_id");
            item.price = o.optString("price");
            item.currency = o.optString("currency");
            item.tag = o.optString("tag");
            item.remark = o.optString("remark");
            item.sign = o.optString("sign");
            // detail stays null when the item has no detail object.
            JSONObject d = o.optJSONObject("detail");
            if (d != null) {
                item.detail = new OrderDetail();
                item.detail.selected = d.optBoolean("selected");
                item.detail.title = d.optString("title");
                item.detail.message = d.optString("message");
            }
            items.add(item);
        }
        return items;
    }

    boolean hasPending() {
        return pendingOrders != null && !pendingOrders.isEmpty();
    }

    public static class PaymentInfo {
        public String orderId;
        public String payChannel;
        public String productName;
        public int totalAmount;
        public int discount;
        public int finalAmount;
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
            // Shows the message as a toast, falling back to the title when the message is empty.
            ActivityUtils.showToast(TextUtils.isEmpty(message) ? title : message);
        }
    }
}
