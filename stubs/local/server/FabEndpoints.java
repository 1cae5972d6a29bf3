// Stand-in for the game server's float-ball side: the ball's red dot, the recommended tip, the
// user's replies and message pages, the delayed coupon, the heartbeat and the abnormal-account
// check, and the user-center pages (plain HTML calling back through window.opeNativeApi).
// The uid comes from the request (its uid, or its state "st.<uid>"). What the server knows of an
// account (e.g. logged in elsewhere) is set with setAccountCode: the heartbeat answers that code,
// and 105 makes the abnormal check ask for the forced logout.
package local.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FabEndpoints {
    private static final Map<String, Integer> accountCodes = new ConcurrentHashMap<>();
    private static final Set<String> openedReplies = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> couponStart = new ConcurrentHashMap<>();

    public static void install(LocalServer server) {
        server.handle("*", "/openapiv2/game-reddot.html", FabEndpoints::redDot);
        server.handle("*", "/openapiv2/recommend-cunstomrecommend.html", FabEndpoints::recommend);
        server.handle("*", "/openapiv2/message-latest.html", FabEndpoints::latest);
        server.handle("*", "/openapiv2/message-page.html", FabEndpoints::page);
        server.handle("*", "/openapiv2/coupon-delay.html", FabEndpoints::couponDelay);
        server.handle("*", "/openapiv2/app-heartbeat.html", FabEndpoints::heartbeat);
        server.handle("*", "/openapiv2/oauth-abnormalCheck.html", FabEndpoints::abnormal);
        server.handle("*", "/openapiv2/bind-phone.html", r -> html(r, "Bind phone " + r.param("phone"),
                "<button onclick=\"bindPhone.onResult(1)\">Bind</button>"
                        + "<button onclick=\"bindPhone.onResult(0)\">Later</button>"));
        for (String page : new String[]{"index", "coupon", "infoCenter", "complaintList", "vice"}) {
            server.handle("*", "/uc/" + page + ".html", r -> userCenter(r, page));
        }
    }

    /** The server's record of an account: the code its heartbeat gets (0 clears it). */
    public static void setAccountCode(String uid, int code) {
        if (code == 0) {
            accountCodes.remove(uid);
        } else {
            accountCodes.put(uid, code);
        }
    }

    private static String uid(LocalServer.Request r) {
        String uid = r.param("uid");
        if (uid != null && !uid.isEmpty()) return uid;
        String state = r.param("state");
        return state != null && state.startsWith("st.") ? state.substring(3) : "";
    }

    private static String answer(int code, JSONObject result) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("message", code == 200 ? "success" : "none");
        return (result == null ? json : json.put("result", result)).toString();
    }

    /** A red dot while the user's latest reply was never opened. */
    private static String redDot(LocalServer.Request r) throws Exception {
        String uid = uid(r);
        return new JSONObject().put("code", 200).put("result", !uid.isEmpty() && !openedReplies.contains(uid)).toString();
    }

    private static String recommend(LocalServer.Request r) throws Exception {
        String key = r.param("gamekey");
        if (key == null || key.isEmpty() || uid(r).isEmpty()) return answer(400, null);
        return answer(200, new JSONObject().put("title", "Gift pack").put("content", "A gift pack for " + key + " is waiting.")
                .put("url", "https://api.example/uc/index.html#/gift").put("time", key + "-1").put("enterUc", true));
    }

    private static String latest(LocalServer.Request r) throws Exception {
        String uid = uid(r);
        return uid.isEmpty() ? answer(404, null) : answer(200, new JSONObject().put("id", "reply-" + uid));
    }

    /** The page of a message list; opening the complaint list reads the user's reply. */
    private static String page(LocalServer.Request r) throws Exception {
        String uid = uid(r), type = r.param("type");
        if (uid.isEmpty() || type == null) return answer(400, null);
        if ("complaintList".equals(type)) openedReplies.add(uid);
        return answer(200, new JSONObject().put("url", "https://api.example/uc/" + type + ".html?uid=" + uid));
    }

    /** A coupon is due 150 s after the user first asked; the answer counts down to it. */
    private static String couponDelay(LocalServer.Request r) throws Exception {
        String uid = uid(r);
        if (uid.isEmpty()) return answer(404, null);
        long start = couponStart.computeIfAbsent(uid, u -> System.currentTimeMillis());
        long left = Math.max(0, 150 - (System.currentTimeMillis() - start) / 1000);
        return new JSONObject().put("code", 200).put("delay", left).toString();
    }

    private static String heartbeat(LocalServer.Request r) throws Exception {
        int code = accountCodes.getOrDefault(uid(r), 200);
        String msg = code == 104 ? "This account is closed." : code >= 606 ? "Logged in on another device." : "ok";
        return new JSONObject().put("code", code).put("msg", msg).put("action", r.param("action"))
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Exit"))).toString();
    }

    private static String abnormal(LocalServer.Request r) throws Exception {
        if (accountCodes.getOrDefault(uid(r), 200) != 105) return answer(200, null);
        return answer(105, new JSONObject().put("content", "This account was used elsewhere.")
                .put("btn_ok", "Log out").put("time", 5));
    }

    private static String userCenter(LocalServer.Request r, String page) {
        String uid = uid(r);
        return html(r, page + (uid.isEmpty() ? "" : " of " + uid),
                "<button onclick=\"opeNativeApi.openInfoCenter('https://api.example/uc/infoCenter.html')\">Information center</button>"
                        + "<button onclick=\"opeNativeApi.openComplaint()\">Complaints</button>"
                        + "<button onclick=\"opeNativeApi.openVice('https://api.example/uc/vice.html')\">Account</button>"
                        + "<button onclick=\"opeNativeApi.hideFab(false)\">Hide ball</button>"
                        + "<button onclick=\"opeNativeApi.close()\">Close</button>");
    }

    private static String html(LocalServer.Request r, String title, String body) {
        r.contentType = "text/html; charset=utf-8";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h3>" + title + "</h3>" + body
                + "<script>window.opeApi=window.opeApi||{};['onShowVisible','onFirstOpenWindow','onUserRefresh',"
                + "'onBackPressed','networkChange','onCouponReceive','onMSGRedDotVisible','onChangeScreen','onRecharge',"
                + "'couponRenderStatus','onCouponVerified'].forEach(function(n){opeApi[n]=opeApi[n]||function(){};});"
                + "if(window.opeNativeApi)opeNativeApi.ready();</script></body></html>";
    }
}
