// Stand-in for the game server's recharge, coupon and VIP side, and for the billing behind it: the
// user check before a recharge, the recharge configuration and its channels, the order (made from
// what was sent), its status (always unpaid: nothing is ever paid here), the user's pay status,
// the pay tips, the coupon popups, the coupon claim, the coupon-select page of the recharge page (the
// pay config names it for the user's state: the user's coupons, each a button handing the choice to
// the page bridge, opeNativeApi.couponSelector), and the VIP notice with its schedule: the notice of
// the user whose state ("st.<uid>", as the login gives) the request carries, any other state refused.
package local.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RechargeEndpoints {
    private static final AtomicInteger orderCount = new AtomicInteger();
    /** Orders made: order id to the request that made it. */
    private static final Map<String, LocalServer.Request> orders = new ConcurrentHashMap<>();

    public static void install(LocalServer server) {
        server.handle("*", "/openapiv2/oauth-userInfoCheck.html", r -> empty(r.param("state"))
                ? fail(606, "please log in again") : ok("checked", new JSONObject().put("bind_phone", "0")));
        server.handle("m.api.example", "/openapiv2/pay-config.html", RechargeEndpoints::config);
        server.handle("m.api.example", "/openapiv2/pay-channels.html", r -> new JSONObject().put("code", 200)
                .put("pay_config", new JSONObject()
                        .put("wechat", channel("WeChat Pay", 2, 0))
                        .put("alipay", channel("Alipay", 1, 0))
                        .put("card", channel("Card", 3, 1))
                        .put("unknown", channel("Unknown", 0, 0)))
                .put("perm_num", 3).toString());
        server.handle("m.api.example", "/openapiv2/pay-order.html", RechargeEndpoints::order);
        server.handle("m.api.example", "/openapiv2/pay-inquiry.html", RechargeEndpoints::inquiry);
        server.handle("m.api.example", "/pay/coupon-select.html", RechargeEndpoints::couponSelect);
        server.handle("m.api.example", "/openapiv2/pay-status.html", RechargeEndpoints::status);
        server.handle("m.api.example", "/openapiv2/pay-tips.html", r -> ok("tips", new JSONObject()
                .put("text", "Order " + r.param("order_id"))
                .put("list", new JSONArray().put("Paid but nothing arrived? Wait a minute, then check the order history.")
                        .put("Asked " + r.param("retry") + " times so far."))));
        server.handle("*", "/openapiv2/gbcoupon-get.html", r -> empty(r.param("cid"))
                ? fail(400, "no coupon") : ok("coupon " + r.param("cid") + " claimed", new JSONObject().put("cid", r.param("cid"))));
        server.handle("m.sdkapi.example", "/openapiv2/gbcoupon-notice.html", r -> ok("popup", new JSONObject()
                .put("id", "welcome-" + uid(r)).put("title", "Coupons for you")
                .put("content", "New coupons are waiting in the coupon centre.")));
        server.handle("service.example", "/openapiv2/gbcoupon-popup.html", RechargeEndpoints::couponPopup);
        server.handle("m.sdkapi.example", "/openapiv2/boxVip-notice.html", r -> !String.valueOf(r.param("state")).startsWith("st.")
                ? fail(10604, "no notice") : ok("notice", new JSONObject().put("title", "VIP upgraded")
                .put("tips", "User " + r.param("state").substring(3) + ", your VIP level went up.")
                .put("button", new JSONObject().put("name", "Open").put("url", ""))
                .put("content", new JSONArray().put(new JSONObject().put("title", "Birthday gift").put("icon", "").put("corner_mark", "new")))));
        server.handle("m.sdkapi.example", "/openapiv2/boxVip-read.html", r -> ok("read", new JSONObject()));
        server.handle("m.sdkapi.example", "/openapiv2/label-index.html", r -> "sdk_pay_vip_notice".equals(r.param("key"))
                ? ok("label", new JSONObject().put("cycle", "60,300")) : fail(404, "no label " + r.param("key")));
    }

    private static String config(LocalServer.Request r) throws Exception {
        if (empty(r.param("state"))) return fail(401, "not logged in");
        return ok("config", new JSONObject()
                .put("pay", new JSONObject().put("currency_name", "coin").put("currency_ratio", 10)
                        .put("pay_order_lifetime", 48).put("customer_qq", "10000")
                        .put("common_problem_url", "https://m.api.example/pay/faq.html")
                        .put("coupon_select_url", "https://m.api.example/pay/coupon-select.html?state="
                                + URLEncoder.encode(r.param("state"), StandardCharsets.UTF_8)))
                .put("vip", new JSONObject().put("level", "1"))
                .put("state", new JSONObject().put("flag", true).put("enabled", true).put("state", "1")
                        .put("steps", new JSONArray().put("Pay once more to reach the next level").put("Done"))
                        .put("default_desc", "Pay to start").put("complete_desc", "All done").put("level_text", "VIP1")));
    }

    private static JSONObject channel(String name, int order, int card) throws Exception {
        return new JSONObject().put("name", name).put("order", order).put("card", card);
    }

    private static String order(LocalServer.Request r) throws Exception {
        int money;
        try {
            money = Integer.parseInt(r.param("money"));
        } catch (RuntimeException e) {
            return fail(400, "bad money");
        }
        if (money <= 0 || empty(r.param("channel"))) return fail(400, "bad order");
        String id = uid(r) + "-" + orderCount.incrementAndGet();
        orders.put(id, r);
        return ok("order made", new JSONObject().put("order_id", id).put("payable", money)
                .put("pay_url", "https://m.api.example/pay/" + r.param("channel") + "/" + id));
    }

    /** Status 1: not paid. Nothing is paid through this stand-in. */
    private static String inquiry(LocalServer.Request r) throws Exception {
        String id = r.param("order_id");
        if (!orders.containsKey(String.valueOf(id))) return fail(404, "no order " + id);
        return ok("not paid", new JSONObject().put("order_id", id).put("status", 1).put("message", "The order " + id + " is not paid"));
    }

    private static String status(LocalServer.Request r) throws Exception {
        JSONArray pending = new JSONArray();
        for (Map.Entry<String, LocalServer.Request> e : orders.entrySet()) {
            if (uid(e.getValue()).equals(uid(r))) {
                pending.put(new JSONObject().put("product_id", e.getKey()).put("price", e.getValue().param("money"))
                        .put("product_name", e.getValue().param("commodity")).put("item_status", 1));
            }
        }
        return ok("status", new JSONObject().put("order_no", "").put("pending_orders", pending)
                .put("payment", new JSONObject().put("order_id", "VIP" + r.param("vip_level")).put("pay_channel", "all channels")
                        .put("product_name", "Score of this month").put("total_amount", pending.length() * 10)
                        .put("discount", 100).put("final_amount", 1)));
    }

    private static String couponPopup(LocalServer.Request r) throws Exception {
        JSONObject coupon = new JSONObject().put("coupon_ids", new JSONArray().put("c-" + uid(r))).put("quota", 5)
                .put("name", "5 off").put("expire_time", "7 days").put("icon_type", 1).put("icon_title", "new");
        JSONObject config = new JSONObject().put("title", "New coupons")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Coupon centre").put("func", "close_to_coupon")))
                .put("tips", new JSONObject().put("name", "My coupons").put("func", "close_to_mycoupon")).put("btn_x", new JSONObject());
        return new JSONObject().put("code", 200).put("message", "popups")
                .put("connects", new JSONObject().put("uid", uid(r)).put("sent", String.valueOf(r.param("connects"))))
                .put("result", new JSONObject()
                        .put("0", new JSONObject().put("type", 3).put("get_type", 0).put("config", config)
                                .put("coupons", new JSONArray().put(coupon)))
                        .put("hidden", new JSONObject().put("popup_num", 0).put("coupon_num", 0))).toString();
    }

    /** The user's coupons, each a button that hands the page bridge the choice and the coupons usable. */
    private static String couponSelect(LocalServer.Request r) throws Exception {
        r.contentType = "text/html; charset=utf-8";
        if (!String.valueOf(r.param("state")).startsWith("st.")) {
            r.status = 401;
            return "<html><body>Please log in again.</body></html>";
        }
        JSONArray usable = new JSONArray().put(new JSONObject().put("id", "c-" + uid(r)).put("name", "5 off")
                .put("quota", 5).put("expire_time", "7 days").put("icon_type", 1).put("icon_title", "new"));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < usable.length(); i++) {
            JSONObject choice = new JSONObject().put("coupon_id", usable.getJSONObject(i).get("id"))
                    .put("best_coupon_id", usable.getJSONObject(0).get("id")).put("coupon_pos", i).put("useAbleList", usable);
            rows.append("<button value='").append(choice.toString().replace("'", "&#39;"))
                    .append("' onclick=\"opeNativeApi.couponSelector(this.value)\">")
                    .append(usable.getJSONObject(i).get("name")).append("</button>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Coupons</title></head><body><h3>Coupons</h3>"
                + rows + "</body></html>";
    }

    private static String uid(LocalServer.Request r) {
        String uid = r.param("uid");
        return !empty(uid) ? uid : String.valueOf(r.param("state")).replaceAll("\\W", "");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String ok(String message, JSONObject result) throws Exception {
        return new JSONObject().put("code", 200).put("message", message).put("result", result).toString();
    }

    private static String fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message).toString();
    }
}
