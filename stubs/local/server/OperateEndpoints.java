// Stand-in for the operate SDK's start endpoints on the game's server (conf-init, func-switch, conf)
// with the stat endpoint that conf names and the click-event collector (their reports are recorded only).
// Each answers from the request: the configuration is built for the game key the request names (in
// its "data" or "device" JSON), with the blocks that game's settings add (setGameBlock); the
// packaging check's dialog is asked for the games that the developer backend lists as still
// integrating the SDK (INTEGRATING). A stat report needs its event_id; a click event needs its
// event_id and a sign made with the click key (else code 403). func-switch turns the tablet
// purchase check on for builds of the "pad" channel (the device JSON's CANAL_IDENTIFIER).
// For every game: the abnormal-account check, anti-addiction with its forced logout, the heartbeat
// (FabEndpoints), the intercept after a logout, the game box's OAuth login and the one-key login's
// client id (the sdk block's app_id).
// The ball is on (assist_switch); conf names its user-center page, the vice (coupon result) page and
// the coupon centre and mine pages, all served by FabEndpoints, and the hide-ball guide: the texts of
// its two ways (flip the device, hide from the next start) and their pictures, placeholders served here.
package local.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class OperateEndpoints {
    private static final String HOST = "api.sdk.example";
    /** The key the click-event collector checks signs with (the one the SDK signs with). */
    public static final String CLICK_KEY = "YOUR_API_KEY";
    /** Game keys still integrating the SDK: their start shows the packaging check's dialog. */
    public static final Set<String> INTEGRATING = Collections.synchronizedSet(new HashSet<String>());

    /** Blocks a game's settings add to its conf (e.g. its start gates), by game key. */
    private static final Map<String, JSONObject> games = new ConcurrentHashMap<>();

    private OperateEndpoints() {
    }

    /** Sets a block of the game's conf, as the game's settings on the server would. */
    public static void setGameBlock(String gameKey, String name, JSONObject block) throws JSONException {
        games.computeIfAbsent(gameKey, k -> new JSONObject()).put(name, block);
    }

    public static void install(LocalServer server) {
        games.clear();
        INTEGRATING.clear();
        server.handle(HOST, "/openapiv2/conf-init.html", request -> ok(new JSONObject()
                .put("env_encrypt", 0)
                .put("sdk_check", new JSONObject().put("show_dialog", INTEGRATING.contains(gameKey(request, "data")))
                        .put("module_name", "operate").put("header", "game " + gameKey(request, "data")))));
        server.handle(HOST, "/openapiv2/func-switch.html", request -> ok(new JSONObject()
                .put("assist_switch", true).put("pad_check_switch", "pad".equals(canal(request)))
                .put("abnormal_check_switch", true).put("anti_addiction_switch", true)));
        server.handle(HOST, "/openapiv2/conf.html", request -> {
            String key = gameKey(request, "device");
            if (key.isEmpty()) {
                request.status = 400;
                return new JSONObject().put("code", 400).put("message", "no game key").toString();
            }
            return ok(withGameBlocks(key, new JSONObject()
                    .put("game", new JSONObject().put("key", key).put("game_id", key))
                    .put("sdk", new JSONObject().put("stat_url", "https://" + HOST + "/openapiv2/stat.html")
                            .put("app_id", "onekey-" + key))
                    .put("app", new JSONObject().put("app_id", key).put("client_id", "client-" + key))
                    .put("server", new JSONObject().put("foreground_check_interval", 5).put("schedule_interval", 60))
                    .put("heartbeat", new JSONObject().put("interval", 60).put("url", "https://api.example/openapiv2/app-heartbeat.html"))
                    .put("intercept", new JSONObject().put("has_intercept", true))
                    .put("game_params", new JSONObject().put("default_interval", 75).put("ptid", key))
                    .put("assist", new JSONObject().put("url", "https://api.example/uc/index.html"))
                    .put("vice", new JSONObject().put("url", "https://api.example/uc/vice.html"))
                    .put("coupon", new JSONObject().put("center_url", "https://api.example/uc/coupon.html")
                            .put("mine_url", "https://api.example/uc/coupon.html?tab=mine"))
                    .put("hide_guide", new JSONObject()
                            .put("set_one_text", "<b>Flip to hide</b>: turn the device face down to hide the ball, face up to show it.")
                            .put("set_one_image", "https://" + HOST + "/hide-guide/one.png")
                            .put("set_two_text", "<b>Hide from the next start</b>: the ball stays hidden when the game starts again.")
                            .put("set_two_image", "https://" + HOST + "/hide-guide/two.png"))
                    .put("agreement", new JSONObject().put("protocol", "1"))
                    .put("login", new JSONObject().put("force_logout", true))
                    .put("game_box", GameBoxEndpoints.config(key).put("oauth_enabled", true))));
        });
        server.handle(HOST, "/hide-guide/one.png", request -> guidePicture(request, new Color(0x54BA3D)));
        server.handle(HOST, "/hide-guide/two.png", request -> guidePicture(request, new Color(0x3D7EBA)));
        server.handle(HOST, "/openapiv2/stat.html", request -> request.param("event_id") == null
                ? refuse("no event_id") : ok(new JSONObject()));
        server.handle("m.4399api.com", "/openapiv2/collect-clickevent.html", request -> request.param("event_id") != null
                && clickSign(request).equals(request.param("sign")) ? ok(new JSONObject()) : refuse("bad sign"));
    }

    /** The game's own blocks written over the default blocks of the same name. */
    private static JSONObject withGameBlocks(String key, JSONObject conf) throws JSONException {
        JSONObject blocks = games.getOrDefault(key, new JSONObject());
        for (Iterator<String> names = blocks.keys(); names.hasNext(); ) {
            String name = names.next();
            conf.put(name, blocks.get(name));
        }
        return conf;
    }

    /** A hide guide's picture: a placeholder, one solid disc in the way's colour. */
    private static String guidePicture(LocalServer.Request request, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(288, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 288, 96);
        g.setColor(colour);
        g.fillOval(104, 8, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        request.contentType = LocalServer.BINARY;
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The sign over "/collect-clickevent.html", the time, the key and the sorted other parameters. */
    private static String clickSign(LocalServer.Request request) throws Exception {
        Map<String, String> sorted = new TreeMap<>(request.params);
        sorted.remove("time");
        sorted.remove("sign");
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> pair : sorted.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue());
        }
        String path = request.path.substring(request.path.lastIndexOf('/')).toLowerCase();
        return MiscEndpoints.md5(path + "&" + request.param("time") + "&" + CLICK_KEY + "&" + joined).substring(10, 20);
    }

    private static String refuse(String message) throws JSONException {
        return new JSONObject().put("code", 403).put("message", message).toString();
    }

    /** The GAME_KEY of the JSON in the given form parameter, "" when absent. */
    private static String gameKey(LocalServer.Request request, String param) {
        try {
            return new JSONObject(String.valueOf(request.param(param))).optString("GAME_KEY");
        } catch (JSONException e) {
            return "";
        }
    }

    /** The CANAL_IDENTIFIER of the device JSON: the tablet purchase check is on for the "pad" channel's builds. */
    private static String canal(LocalServer.Request request) {
        try {
            return new JSONObject(String.valueOf(request.param("device"))).optString("CANAL_IDENTIFIER");
        } catch (JSONException e) {
            return "";
        }
    }

    private static String ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }
}
