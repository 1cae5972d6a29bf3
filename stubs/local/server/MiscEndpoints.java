// Stand-in for the game server's endpoints of the upgrade, the plugin loader, face verification,
// the exclusive-game check, the early-access key, the game protocol and the error/crash
// reports. Each answers from the request: the upgrade offers versioncode + 1 (an xdelta3 patch too
// when the client's apk, by the md5 it sends, is the one served for its versioncode), the plugin
// check offers the plugin built for "toMatch" (its file is served whole, or the byte range asked
// with 206, 416 past the end), face detection signs the user's order and remembers the verified
// ones, the exclusive-game check always refuses, each time with its message and a countdown to
// the next check, an early-access key is always refused (code 403), a protocol agreement is taken
// when it names its version. The face-verify status popup is worded for the status the client
// names, for a logged-in user's state ("st.<uid>"); any other state is refused (401). An error
// report needs its action and detail, a crash record its trace (else HTTP 400).
package local.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public final class MiscEndpoints {
    public static final long COUNTDOWN = 2000;
    private static final Set<String> verified = new HashSet<>();

    private MiscEndpoints() {
    }

    public static void install(LocalServer server) {
        synchronized (verified) {
            verified.clear();
        }
        server.handle("upgrade.example", "/openapiv2/check-upgrade.html", MiscEndpoints::upgrade);
        server.handle("upgrade.example", "/download/game.apk", r -> apk(r.param("v")));
        server.handle("upgrade.example", "/download/game.apk.patch", r -> {
            r.contentType = LocalServer.BINARY;
            int v = Integer.parseInt(r.param("v"));
            return new String(patch(apk(String.valueOf(v - 1)), apk(String.valueOf(v))), StandardCharsets.ISO_8859_1);
        });
        server.handle("dll.4399api.com", "/dll-check.html", MiscEndpoints::dllCheck);
        server.handle("dll.4399api.com", "/dll/impl.apk", MiscEndpoints::dllApk);
        server.handle("service.api.example", "/facedetector/index.html", MiscEndpoints::faceDetect);
        server.handle("service.api.example", "/facedetector/result.html", MiscEndpoints::faceResult);
        server.handle("api.example", "/openapiv2/faceDetect-index.html", MiscEndpoints::faceStatus);
        server.handle("api.sdk-host.example", "/openapiv2/dujia-check.html", MiscEndpoints::exclusiveCheck);
        server.handle("api.example", "/openapi/cdkey-check.html",
                r -> new JSONObject().put("code", 403).put("message", "this key is not valid").toString());
        server.handle("m.api.example", "/openapiv2/gameProtocol-agree.html", MiscEndpoints::gameProtocol);
        server.handle("sdk-tj.img4399.com", "/playtime/report_error.html", MiscEndpoints::errorReport);
        server.handle("crash-report.example", "/openapiv2/report-index.html", MiscEndpoints::crashReport);
        server.handle("sdk-click1.sdkapi.example", "/c.jpg", r -> "");
    }

    public static String apk(String version) {
        return "apk " + version;
    }

    public static String md5(String text) throws Exception {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(data);
        return String.format("%032x", new BigInteger(1, d));
    }

    /** The xdelta3 patch (Debian's xdelta3 -e) that turns the build {@code from} into {@code to}. */
    public static byte[] patch(String from, String to) throws Exception {
        Path dir = Files.createTempDirectory("patch");
        Path source = Files.write(dir.resolve("source"), from.getBytes(StandardCharsets.UTF_8));
        Path target = Files.write(dir.resolve("target"), to.getBytes(StandardCharsets.UTF_8));
        Path patch = dir.resolve("patch");
        Process xdelta = new ProcessBuilder("xdelta3", "-e", "-f", "-s", source.toString(), target.toString(),
                patch.toString()).inheritIO().start();
        try {
            if (xdelta.waitFor() != 0) {
                throw new IllegalStateException("xdelta3 -e failed");
            }
            return Files.readAllBytes(patch);
        } finally {
            for (Path p : new Path[]{source, target, patch, dir}) Files.deleteIfExists(p);
        }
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
            byte[] patch = patch(apk(String.valueOf(current)), apk);
            result.put("patch", "https://upgrade.example/download/game.apk.patch?v=" + v)
                    .put("patchSize", patch.length + "B").put("patchSizeByte", patch.length)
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

    private static String dllApk(LocalServer.Request r) {
        String apk = apk(r.param("v"));
        java.util.List<String> range = r.headers.get("Range");
        if (range == null || !range.get(0).startsWith("bytes=")) {
            return apk;
        }
        String[] ends = range.get(0).substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(ends[0]);
        int to = ends[1].isEmpty() ? apk.length() : Math.min(Integer.parseInt(ends[1]) + 1, apk.length());
        if (from >= apk.length()) {
            r.status = 416;
            return "";
        }
        r.status = 206;
        return apk.substring(from, to);
    }

    private static String faceDetect(LocalServer.Request r) throws Exception {
        String uid = r.param("uid"), order = r.param("orderNo");
        if (uid == null || uid.isEmpty() || order == null || order.isEmpty()) {
            return new JSONObject().put("code", 400).put("message", "no user or order").toString();
        }
        synchronized (verified) {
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
            synchronized (verified) {
                verified.add(r.param("agreementNo"));
            }
        }
        return new JSONObject().put("code", passed ? 201 : 200).put("message", passed ? "verified" : "recorded").toString();
    }

    /** Whether the face SDK's pass was uploaded for the order (agreement number). */
    public static boolean isFaceVerified(String order) {
        synchronized (verified) {
            return verified.contains(order);
        }
    }

    private static String faceStatus(LocalServer.Request r) throws Exception {
        String state = String.valueOf(r.param("state")), key = String.valueOf(r.param("key"));
        if (!state.startsWith("st.")) {
            r.status = 401;
            return new JSONObject().put("code", 401).put("message", "not logged in").toString();
        }
        boolean success = key.equals("success");
        JSONObject button = new JSONObject().put("name", success ? "Play on" : "Close")
                .put("func", key.equals("maintain") ? "exit_game" : "fv_exit_popup");
        return new JSONObject().put("code", 200).put("icon", key.equals("limit") ? "face_detect" : "face_detect_" + key)
                .put("title", "Face check: " + key).put("content", "User " + state.substring(3) + ", scene " + r.param("type"))
                .put("buttons", new org.json.JSONArray().put(button)).toString();
    }

    private static String exclusiveCheck(LocalServer.Request r) throws Exception {
        return new JSONObject().put("code", 200).put("allow", false).put("need_check", false).put("countdown", COUNTDOWN)
                .put("config", new JSONObject().put("content", "wait for the game to open")
                        .put("buttons", new org.json.JSONArray().put(new JSONObject().put("name", "OK")))).toString();
    }

    /** The agreement of a protocol version, by the user named (none yet at the game's start). */
    private static String gameProtocol(LocalServer.Request r) throws Exception {
        if (r.param("version") == null) {
            r.status = 400;
            return new JSONObject().put("code", 400).put("message", "no version").toString();
        }
        return ok(new JSONObject().put("version", r.param("version")).put("uid", r.param("uid")));
    }

    /** An error report names its action and carries its detail JSON. */
    private static String errorReport(LocalServer.Request r) throws Exception {
        if (r.param("action") == null || r.param("action").isEmpty() || !String.valueOf(r.param("detail")).startsWith("{")) {
            r.status = 400;
            return new JSONObject().put("code", 400).put("message", "no action or detail").toString();
        }
        return ok(new JSONObject().put("action", r.param("action")));
    }

    /** A crash record is the raw key=value lines of one crash; it must hold the trace (error_msg). */
    private static String crashReport(LocalServer.Request r) throws Exception {
        if (!"POST".equals(r.method) || r.body == null || !r.body.contains("error_msg=")) {
            r.status = 400;
            return new JSONObject().put("code", 400).put("message", "no crash record").toString();
        }
        return ok(new JSONObject());
    }

    private static String ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }
}
