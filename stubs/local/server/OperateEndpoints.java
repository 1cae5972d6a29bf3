// Stand-in for the operate SDK's start endpoints on the game's server (conf-init, func-switch, conf)
// with the stat endpoint that conf names and the click-event collector (their reports are recorded only).
// Each answers from the request: the configuration is built for the game key the request names (in
// its "data" or "device" JSON); func-switch turns the tablet purchase check on for builds of the
// "pad" channel (the device JSON's CANAL_IDENTIFIER).
package local.server;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperateEndpoints {
    private static final String HOST = "api.sdk.example";

    private OperateEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle(HOST, "/openapiv2/conf-init.html", request -> ok(new JSONObject()
                .put("env_encrypt", 0)
                .put("sdk_check", new JSONObject().put("show_dialog", false)
                        .put("module_name", "operate").put("header", "game " + gameKey(request, "data")))));
        server.handle(HOST, "/openapiv2/func-switch.html", request -> ok(new JSONObject()
                .put("assist_switch", false).put("pad_check_switch", "pad".equals(canal(request)))
                .put("abnormal_check_switch", false).put("anti_addiction_switch", false)));
        server.handle(HOST, "/openapiv2/conf.html", request -> {
            String key = gameKey(request, "device");
            if (key.isEmpty()) {
                request.status = 400;
                return new JSONObject().put("code", 400).put("message", "no game key").toString();
            }
            return ok(new JSONObject()
                    .put("game", new JSONObject().put("key", key).put("game_id", key))
                    .put("sdk", new JSONObject().put("stat_url", "https://" + HOST + "/openapiv2/stat.html"))
                    .put("app", new JSONObject().put("app_id", key).put("client_id", "client-" + key))
                    .put("server", new JSONObject().put("foreground_check_interval", 5).put("schedule_interval", 60))
                    .put("heartbeat", new JSONObject().put("interval", 60))
                    .put("game_params", new JSONObject().put("default_interval", 75).put("ptid", key))
                    .put("agreement", new JSONObject().put("protocol", "1")));
        });
        server.handle(HOST, "/openapiv2/stat.html", request -> ok(new JSONObject()));
        server.handle("m.4399api.com", "/openapiv2/collect-clickevent.html", request -> ok(new JSONObject()));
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
