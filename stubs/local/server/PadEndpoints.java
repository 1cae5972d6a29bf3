// Stand-in for the game server's play-time endpoint of the tablet purchase check: after the game box
// has found the game paid, the SDK posts the play time (uid, duration in seconds, packag) every 6 s
// to the report_url the game box handed on. The answer is the player's total play time in this game,
// summed from the reports received.
package local.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class PadEndpoints {
    public static final String PLAY_TIME_URL = "https://api.sdk.example/openapiv2/pad-play-time.html";
    private static final Map<String, Long> totals = new HashMap<>();

    private PadEndpoints() {
    }

    public static void install(LocalServer server) {
        synchronized (totals) {
            totals.clear();
        }
        server.handle("api.sdk.example", "/openapiv2/pad-play-time.html", request -> {
            String uid = String.valueOf(request.param("uid"));
            String game = String.valueOf(request.param("packag"));
            long duration;
            try {
                duration = Long.parseLong(String.valueOf(request.param("duration")));
            } catch (NumberFormatException e) {
                request.status = 400;
                return new JSONObject().put("code", 400).put("message", "bad duration").toString();
            }
            long total;
            synchronized (totals) {
                total = totals.merge(uid + "/" + game, duration, Long::sum);
            }
            return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                    .put("uid", uid).put("packag", game).put("total", total)).toString();
        });
    }
}
