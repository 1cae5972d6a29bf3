// Stand-in for the game server's endpoints of the upgrade, the plugin loader, face verification,
// the exclusive-game activation, the early-access key, the game protocol and the error/crash
// reports. Each answers from the request: the upgrade offers versioncode + 1 (a patch too when the
// client's apk, by the md5 it sends, is the one served for its versioncode), the plugin check
// offers the plugin built for "toMatch", face detection signs the user's order and remembers the
// verified ones, a user's first exclusive-game check is refused with a countdown and passes
// afterwards, a key passes when its sign is right.
package local.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public final class MiscEndpoints {
    public static final long COUNTDOWN = 2000;
    public static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    private static final Set<String> checked = new HashSet<>();
    private static final Set<String> verified = new HashSet<>();

    private MiscEndpoints() {
    }

    public static void install(LocalServer server) {
        synchronized (checked) {
            checked.clear();
            verified.clear();
        }
        server.handle("upgrade.example", "/openapiv2/check-upgrade.html", MiscEndpoints::upgrade);
        server.handle("upgrade.example", "/download/game.apk", r -> apk(r.param("v")));
        server.handle("upgrade.example", "/download/game.apk.patch", r -> "patch " + r.param("v"));
        server.handle("dll.4399api.com", "/dll-check.html", MiscEndpoints::dllCheck);
        server.handle("dll.4399api.com", "/dll/impl.apk", r -> apk(r.param("v")));
        server.handle("service.api.example", "/facedetector/index.html", MiscEndpoints::faceDetect);
        server.handle("service.api.example", "/facedetector/result.html", MiscEndpoints::faceResult);
        server.handle("api.sdk-host.example", "/openapiv2/dujia-check.html", MiscEndpoints::exclusiveCheck);
        server.handle("api.sdk-host.example", "/openapiv2/dujia-activated.html", r -> ok(new JSONObject()));
        server.handle("api.example", "/openapi/cdkey-check.html", MiscEndpoints::cdkey);
        server.handle("m.api.example", "/openapiv2/gameProtocol-agree.html", r -> ok(new JSONObject()));
        server.handle("sdk-tj.img4399.com", "/playtime/report_error.html", r -> ok(new JSONObject()));
        server.handle("crash-report.example", "/openapiv2/report-index.html", r -> ok(new JSONObject()));
        server.handle("sdk-click1.sdkapi.example", "/c.jpg", r -> "");
    }

    public static String apk(String version) {
        return "apk " + version;
    }

    public static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static String upgrade(LocalServer.Request r) throws Exception {
        int current = Integer.parseInt(r.param("versioncode") == null ? "0" : r.param("versioncode"));
        String v = String.valueOf(current + 1);
        String apk = apk(v);
        JSONObject result = new JSONObject()
                .put("id", v).put("version", "1.0." + v).put("versioncode", current + 1)
                .put("dateline", System.currentTimeMillis() / 1000).put("is_compel", "0")
                .put("applog", "version " + v).put("packag", "game")
                .put("md5_file", md5(apk)).put("size", apk.length() + "B").put("size_byte", apk.length())
                .put("downurl", "https://upgrade.example/download/game.apk?v=" + v)
                .put("config", new JSONObject().put("alt_url", "").put("game_box_only", 0).put("game_box_show", 0));
        if (md5(apk(String.valueOf(current))).equals(r.param("md5File"))) {
            String patch = "patch " + v;
            result.put("patch", "https://upgrade.example/download/game.apk.patch?v=" + v)
                    .put("patchSize", patch.length() + "B").put("patchSizeByte", patch.length())
                    .put("patchMd5", md5(patch));
        }
        return ok(result);
    }

    private static String dllCheck(LocalServer.Request r) throws Exception {
        String v = r.param("toMatch");
        String iface = String.valueOf(r.param("interfaceClass"));
        String apk = apk(v);
        return ok(new JSONObject().put("sdk", r.param("sdk")).put("versionName", "plugin " + v)
                .put("versionCode", Integer.parseInt(v)).put("createdAt", "now")
                .put("implApk", "impl-" + v + ".apk")
                .put("implPkg", iface.substring(0, Math.max(0, iface.lastIndexOf('.'))))
                .put("implClass", "Impl").put("artSize", apk.length()).put("artMd5", md5(apk))
                .put("artUrl", "https://dll.4399api.com/dll/impl.apk?v=" + v));
    }

    private static String faceDetect(LocalServer.Request r) throws Exception {
        String uid = r.param("uid"), order = r.param("orderNo");
        if (uid == null || uid.isEmpty() || order == null || order.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "no user or order").toString();
        }
        synchronized (checked) {
            if (verified.contains(order)) {
                return new JSONObject().put("code", 201).put("message", "verified")
                        .put("result", new JSONObject().put("isSuccess", 1)).toString();
            }
        }
        return ok(new JSONObject().put("faceId", md5("face" + uid + order)).put("agreementNo", order)
                .put("openApiAppId", r.param("appid")).put("openApiAppVersion", "1.0.0")
                .put("openApiNonce", r.param("time")).put("openApiUserId", uid)
                .put("openApiSign", md5(uid + order + r.param("time"))).put("verifyMode", "GRADE")
                .put("keyLicence", "licence-" + r.param("appid")));
    }

    private static String faceResult(LocalServer.Request r) throws Exception {
        boolean passed = "0".equals(r.param("code"));
        if (passed) {
            synchronized (checked) {
                verified.add(r.param("agreementNo"));
            }
        }
        return new JSONObject().put("code", passed ? 201 : 200).put("message", passed ? "verified" : "recorded").toString();
    }

    private static String exclusiveCheck(LocalServer.Request r) throws Exception {
        boolean first;
        synchronized (checked) {
            first = checked.add(String.valueOf(r.param("state")));
        }
        JSONObject answer = new JSONObject().put("code", 200).put("allow", !first).put("need_check", false);
        if (first) {
            answer.put("countdown", COUNTDOWN).put("config", new JSONObject().put("content", "wait for the game to open")
                    .put("buttons", new org.json.JSONArray().put(new JSONObject().put("name", "OK"))));
        }
        return answer.toString();
    }

    private static String cdkey(LocalServer.Request r) throws Exception {
        String sign = md5(SIGN_SECRET + "&cd_key=" + r.param("cd_key") + "&time=" + r.param("time"));
        boolean valid = sign.equals(r.param("sign"));
        return new JSONObject().put("code", valid ? 100 : 403).put("message", valid ? "activated" : "bad key").toString();
    }

    private static String ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }
}
