// Stand-in for the game server's login side: the login labels, the oauth window (a saved user's
// state logs in at once, none gives the web login page; a refresh token logs its user in), the web
// login page, logout, the protocol notice, and the risk checks (picture code + SMS, slider, four taps).
// A user is built from what was sent: uid from the uid or the name typed on the web page, state and
// refresh token made from the uid; a state logs in with the name of the user the server logged in
// (player<uid> for one it has not). A name starting with "risk<type>" asks for that check first.
// The one-key login is switched on (sdk_third_login_swith).
package local.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginEndpoints {
    private static final String WEB = "https://m.api.example/openapiv2/oauth-web.html";
    private static final Map<String, Object> captchas = new HashMap<>();
    /** The name of each user logged in here, by uid. */
    private static final Map<String, String> names = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    private static volatile String lastSmsCode, lastPictureCode;
    private static volatile Object lastCaptcha;

    public static void install(LocalServer server) {
        names.clear();
        for (String host : new String[]{"api.example", "m.sdk-api.example", "sdk-api.example", "m.api.example"}) {
            server.handle(host, "/openapiv2/label-index.html", LoginEndpoints::label);
        }
        server.handle("api.example", "/openapiv2/oauth.html", LoginEndpoints::oauth);
        server.handle("openapi.example", "/openapiv2/oauth.html", LoginEndpoints::oauth);
        server.handle("m.api.example", "/openapiv2/oauth-web.html", LoginEndpoints::webPage);
        server.handle("m.api.example", "/openapiv2/oauth-web-login.html", LoginEndpoints::webLogin);
        server.handle("*", "/openapiv2/oauth-getinfobyrefresh.html", LoginEndpoints::byRefresh);
        server.handle("api.example", "/openapiv2/oauth-out.html", r -> ok("logged out"));
        server.handle("m.sdkapi.example", "/openapiv2/protocol-notice.html", LoginEndpoints::notice);
        server.handle("m.sdkapi.example", "/openapiv2/protocol-agree.html", r -> ok("agreed to " + r.param("protocol")));
        server.handle("api.example", "/openapiv2/oauth-captcha.html", LoginEndpoints::pictureCode);
        server.handle("m.api.example", "/openapiv2/oauth-captcha.html", r -> empty(r.param("phone"))
                ? "{\"code\":400,\"message\":\"phone number missing\",\"result\":{\"config\":{\"content\":\"Phone number missing\"}}}"
                : ok("picture code needed"));
        server.handle("api.example", "/openapiv2/oauth-smPhoneSms.html", LoginEndpoints::sendSms);
        server.handle("m.api.example", "/openapiv2/oauth-doPhoneValidate.html", r -> lastSmsCode != null
                && lastSmsCode.equals(r.param("sms_code")) ? ok("phone verified") : fail(400, "wrong SMS code"));
        server.handle("api.example", "/captcha/jigsaw-get.html", LoginEndpoints::jigsaw);
        server.handle("api.example", "/captcha/jigsaw-check.html", LoginEndpoints::jigsawCheck);
        server.handle("api.example", "/captcha/click-get.html", LoginEndpoints::click);
        server.handle("api.example", "/captcha/click-check.html", LoginEndpoints::clickCheck);
    }

    /** The last SMS code "sent" (there is no phone: it is printed too). */
    public static String lastSmsCode() {
        return lastSmsCode;
    }

    /** What the user reads on the last pictures: the picture code, the slider hole x, the four tap points. */
    public static String lastPictureCode() {
        return lastPictureCode;
    }

    public static Object lastCaptcha() {
        return lastCaptcha;
    }

    public static String uidOf(String name) {
        return String.valueOf(10000000 + Math.abs(name.hashCode() % 90000000));
    }

    static JSONObject user(String uid, String name) throws Exception {
        return new JSONObject().put("uid", uid).put("state", "st." + uid).put("name", name).put("username", name)
                .put("nick", name).put("access_token", "at." + uid).put("greeting", "Welcome back, " + name);
    }

    private static String label(LocalServer.Request r) throws Exception {
        String key = String.valueOf(r.param("key"));
        JSONObject result;
        switch (key) {
            case "sdk_login_window":
                result = new JSONObject().put("title", "User agreement")
                        .put("content", "Please read the <a href=\"https://m.api.example/agreement.html\">user agreement</a>.")
                        .put("read", "I have read it").put("btn_ok", new JSONObject().put("name", "Agree").put("func", "ok"))
                        .put("btn_cancel", new JSONObject().put("name", "Disagree").put("func", "cancel"));
                break;
            case "sdk_login_popup":
                result = new JSONObject().put("title", "Please log in").put("content", "Log in to go on playing.")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Log in").put("func", "login")));
                break;
            case "sdk_third_login_swith":
                result = new JSONObject().put("func_switch", 1);
                break;
            case "sdk_captcha_sms":
            case "sdk_captcha_captcha":
                result = new JSONObject().put("tips", "For your account's safety, please pass this check.");
                break;
            default:
                r.status = 404;
                return "";
        }
        return new JSONObject().put("code", 200).put("message", "success").put("result", result).toString();
    }

    /** A saved user's state ("st.<uid>") logs in at once; otherwise the web login addresses. */
    private static String oauth(LocalServer.Request r) throws Exception {
        if (r.param("refresh_token") != null) {
            return byRefresh(r);
        }
        String state = r.param("state");
        if (!empty(state) && state.startsWith("st.")) {
            String uid = state.substring(3);
            return new JSONObject().put("code", 100).put("message", "success").put("result", user(uid, names.getOrDefault(uid, "player" + uid))).toString();
        }
        return new JSONObject().put("code", 607).put("message", "login needed")
                .put("result", new JSONObject().put("login_url", WEB + "?top_bar=" + r.param("top_bar"))
                        .put("login_url_backup", WEB + "?backup=1").put("login_url_phone", WEB + "?phone=1")
                        .put("login_url_backup_phone", WEB + "?phone=1&backup=1")).toString();
    }

    private static String webPage(LocalServer.Request r) throws Exception {
        r.contentType = "text/html; charset=utf-8";
        return "<html><body><h3>Log in</h3><form action=\"oauth-web-login.html\" method=\"post\">"
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Log in</button></form></body></html>";
    }

    /** The typed name logs in; the page goes on to the address the SDK catches. */
    private static String webLogin(LocalServer.Request r) throws Exception {
        r.contentType = "text/html; charset=utf-8";
        String name = r.param("username");
        if (empty(name) || empty(r.param("password"))) {
            return "<html><body>Name and password needed.</body></html>";
        }
        String uid = uidOf(name);
        String done = "https://m.api.example/openapiv2/oauth-done.html?uid=" + uid + "&refresh_token=rt." + uid + "." + name;
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + done + "\"></head></html>";
    }

    /** refresh_token "rt.<uid>.<name>"; a "risk<type>" name is asked for that check until a captcha comes. */
    private static String byRefresh(LocalServer.Request r) throws Exception {
        String token = String.valueOf(r.param("refresh_token"));
        String[] parts = token.split("\\.", 3);
        if (parts.length < 3 || !parts[0].equals("rt") || !parts[1].equals(uidOf(r))) {
            return fail(401, "invalid refresh token");
        }
        JSONObject user = user(parts[1], parts[2]);
        if (parts[2].startsWith("risk") && empty(r.param("captcha"))) {
            int type = parts[2].length() > 4 ? parts[2].charAt(4) - '0' : 1;
            String check = type == 3 ? "https://api.example/captcha/click-get.html"
                    : type == 4 ? "https://m.api.example/captcha/web.html" : "https://api.example/captcha/jigsaw-get.html";
            JSONObject result = new JSONObject().put("user", user).put("verify_type", type).put("ab_id", check)
                    .put("verify_key", "vk." + parts[1]).put("title", "Login blocked")
                    .put("button", new JSONObject().put("name", "Quit").put("func", "kill_process"));
            return new JSONObject().put("code", type == 5 ? 104 : 101).put("message", "Please verify").put("result", result).toString();
        }
        names.put(parts[1], parts[2]);
        return new JSONObject().put("code", 100).put("message", "success").put("result", user).toString();
    }

    /** The uid sent: the "uid" form field (oauth.html), else the UID of the "device" JSON (getinfobyrefresh). */
    private static String uidOf(LocalServer.Request r) {
        if (!empty(r.param("uid"))) {
            return r.param("uid");
        }
        try {
            return new JSONObject(String.valueOf(r.param("device"))).optString("UID");
        } catch (Exception e) {
            return "";
        }
    }

    private static String notice(LocalServer.Request r) throws Exception {
        JSONObject result = new JSONObject().put("title", "Agreement updated")
                .put("content", "We updated the user agreement.").put("read", "Read the full text")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Disagree").put("func", "cancel"))
                        .put(new JSONObject().put("name", "Agree").put("func", "ok")));
        return new JSONObject().put("code", 200).put("message", "success").put("result", result).toString();
    }

    private static String pictureCode(LocalServer.Request r) throws Exception {
        String code = String.valueOf(1000 + random.nextInt(9000));
        lastPictureCode = code;
        BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 36);
        g.setColor(Color.DARK_GRAY);
        g.drawString(code, 30, 24);
        g.dispose();
        return new JSONObject().put("code", 200).put("message", "success")
                .put("result", new JSONObject().put("captcha_id", "pic." + code).put("image", png(image))).toString();
    }

    private static String sendSms(LocalServer.Request r) throws Exception {
        String id = String.valueOf(r.param("captcha_id"));
        if (empty(r.param("phone")) || !id.equals("pic." + r.param("captcha_code"))) {
            return fail(400, "wrong picture code");
        }
        lastSmsCode = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("[server] SMS code " + lastSmsCode);
        return ok("SMS sent");
    }

    /** A 544x306 picture with a hole at x, and a strip as high with the piece at 0. */
    private static String jigsaw(LocalServer.Request r) throws Exception {
        int x = 150 + random.nextInt(300), y = 100, size = 60;
        BufferedImage bg = new BufferedImage(544, 306, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bg.createGraphics();
        g.setColor(new Color(0x6a9fd8));
        g.fillRect(0, 0, 544, 306);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(x, y, size, size);
        g.dispose();
        BufferedImage piece = new BufferedImage(size, 306, BufferedImage.TYPE_INT_ARGB);
        g = piece.createGraphics();
        g.setColor(new Color(0xf2c14e));
        g.fillRect(0, y, size, size);
        g.dispose();
        String id = "jigsaw." + random.nextInt(1000000);
        captchas.put(id, x);
        lastCaptcha = x;
        return new JSONObject().put("code", 100).put("message", "success").put("result",
                new JSONObject().put("captchaId", id).put("img", png(bg)).put("block", png(piece))).toString();
    }

    /** v is {"x":..} encrypted as the client does; it passes within 10 of the hole. */
    private static String jigsawCheck(LocalServer.Request r) throws Exception {
        Object x = captchas.remove(r.param("captchaId"));
        if (x == null || empty(r.param("v"))) {
            return fail(400, "captcha expired");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("YOUR_AES_KEY".getBytes("utf-8")), "AES"),
                new IvParameterSpec("79c83220d9974edf".getBytes()));
        int sent = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.param("v"))), "utf-8")).optInt("x");
        return Math.abs(sent - (Integer) x) <= 10 ? token(r.param("captchaId")) : fail(400, "not matched, try again");
    }

    /** Four letters at places kept by captchaId; the taps must come in order, each within 30. */
    private static String click(LocalServer.Request r) throws Exception {
        String letters = "ABCD";
        int[][] points = new int[4][];
        BufferedImage image = new BufferedImage(544, 306, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9ccf9a));
        g.fillRect(0, 0, 544, 306);
        g.setColor(Color.BLACK);
        for (int i = 0; i < 4; i++) {
            points[i] = new int[]{60 + i * 120 + random.nextInt(40), 60 + random.nextInt(180)};
            g.drawString(letters.substring(i, i + 1), points[i][0], points[i][1]);
        }
        g.dispose();
        String id = "click." + random.nextInt(1000000);
        captchas.put(id, points);
        lastCaptcha = points;
        return new JSONObject().put("code", 100).put("message", "success").put("result",
                new JSONObject().put("captchaId", id).put("img", png(image)).put("text", letters)).toString();
    }

    private static String clickCheck(LocalServer.Request r) throws Exception {
        int[][] points = (int[][]) captchas.remove(r.param("captchaId"));
        if (points == null || empty(r.param("v"))) {
            return fail(400, "captcha expired");
        }
        JSONArray taps = new JSONObject(r.param("v")).optJSONArray("c");
        boolean passed = taps != null && taps.length() == 4;
        for (int i = 0; passed && i < 4; i++) {
            JSONObject tap = taps.getJSONObject(i);
            passed = Math.abs(tap.optInt("x") - points[i][0]) <= 30 && Math.abs(tap.optInt("y") - points[i][1]) <= 30;
        }
        return passed ? token(r.param("captchaId")) : fail(400, "not matched, try again");
    }

    private static String token(String captchaId) throws Exception {
        return new JSONObject().put("code", 100).put("message", "success")
                .put("result", new JSONObject().put("token", "vt." + captchaId)).toString();
    }

    private static String png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String ok(String message) throws Exception {
        return new JSONObject().put("code", 200).put("message", message).toString();
    }

    private static String fail(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message).toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
