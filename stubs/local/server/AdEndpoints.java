// Stand-in for the ad network's server (the hosts in com.elvatix.adunion.h.config.EnvConfig): the
// SDK's environment list and each app's platforms and positions, both from ad_network.json beside
// this file, and the stat reports, which it takes and records (LocalServer.received()).
package local.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AdEndpoints {
    static final String DATA = "stubs/local/server/ad_network.json";

    public static LocalServer install(LocalServer server) {
        server.handle("*", "/service/sdk/config/env", request -> answer(10000, "ok").put("data", data().getJSONArray("env")).toString());
        server.handle("*", "/service/sdk/config/competitive", request -> {
            JSONObject app = data().getJSONObject("apps").optJSONObject(String.valueOf(request.param("app_id")));
            return app == null ? answer(40001, "unknown app_id").toString() : answer(10000, "ok").put("data", app).toString();
        });
        LocalServer.Endpoint stat = request -> request.param("event") == null
                ? answer(40002, "no event").toString() : answer(10000, "ok").toString();
        server.handle("*", "/statistics/log.js", stat);
        server.handle("*", "/statistics_waterfall/log.js", stat);
        return server;
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    }

    private static JSONObject answer(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }
}
