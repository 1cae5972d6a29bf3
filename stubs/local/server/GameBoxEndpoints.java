// Stand-in for the game server's game-box side: the game_box block of the conf reply (the game
// box's download address and the texts of its download dialogs, for the game key asked); the
// "sdk_enter_default" label, whose fallback_args offer the box's apk for the game key of the
// request's device; and the download host, whose download address answers (HEAD or GET) with a
// redirect to the apk of the channel asked. The game box app itself is not here: tests install or leave out its package.
package local.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameBoxEndpoints {
    static final String HOST = "box.sdk.example";

    private GameBoxEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle(HOST, "/gamecenter/download", request -> {
            String channel = request.param("channel");
            if (channel == null || channel.isEmpty()) {
                request.status = 404;
                return "";
            }
            request.status = 302;
            request.responseHeaders.put("Location", apk(channel));
            return "";
        });
        server.handle("m.4399api.com", "/openapiv2/label-index.html", request -> {
            String key = new JSONObject(String.valueOf(request.param("device"))).optString("GAME_KEY");
            if (!"sdk_enter_default".equals(request.param("key")) || key.isEmpty()) {
                request.status = 404;
                return "";
            }
            return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                    .put("fallback_args", new JSONObject().put("url", apk(key)).put("title", "Get the game box")
                            .put("prompt", "More gifts in the game box.")
                            .put("positive_text", "Download").put("negative_text", "Later"))).toString();
        });
    }

    private static String apk(String channel) {
        return "https://" + HOST + "/gamecenter/gamecenter-" + channel + ".apk";
    }

    /** The conf reply's game_box block for a game key. */
    static JSONObject config(String key) throws JSONException {
        return new JSONObject()
                .put("apk_download_url", "https://" + HOST + "/gamecenter/download?channel=" + key)
                .put("tips", new JSONObject()
                        .put("game_box_login", "Log in with the game box")
                        .put("game_box_switch", "Switch accounts in the game box"))
                .put("download", dialog("Get the game box", "Download the game box over Wi-Fi to share."))
                .put("upgrade", dialog("Get the game box", "Download the game box (mobile data) to share."));
    }

    private static JSONObject dialog(String title, String tips) throws JSONException {
        return new JSONObject().put("title", title).put("tips", tips)
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Later"))
                        .put(new JSONObject().put("name", "Download")));
    }
}
