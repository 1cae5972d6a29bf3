// Stand-in for the one-key login passport server: the passport config (the carriers' app keys and
// which carrier SDKs serve each SIM), the carrier token exchange (a token logs in the user made from
// it) and the event/error reports (recorded only). The config is sent Base64-wrapped but not
// encrypted: the client's DES key is blank, so no key is written here.
package local.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CarrierEndpoints {
    private static final String BASE = "/onekey/sdk/android/v2.0/";

    public static void install(LocalServer server) {
        server.handle("*", BASE + "passport-config.html", request -> {
            JSONObject config = new JSONObject()
                    .put("app", new JSONObject()
                            .put("", new JSONObject().put("appId", "cm-" + request.param("clientId")).put("secret", "cm-secret"))
                            .put("unicom", new JSONObject().put("secret", "cu-secret").put("key", "cu-key"))
                            .put("tianyi", new JSONObject().put("appId", "ct-" + request.param("clientId")).put("secret", "ct-secret")))
                    .put("provider", new JSONObject()
                            .put("", new JSONArray().put("").put("unicom"))
                            .put("unicom", new JSONArray().put("unicom").put(""))
                            .put("tianyi", new JSONArray().put("tianyi").put("")));
            String wrapped = Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("code", 100).put("result", new JSONObject().put("config", wrapped)).toString();
        });
        for (String carrier : new String[]{"cmcc", "unicom", "tianyi"}) {
            server.handle("*", BASE + "passport-" + carrier + ".html", request -> {
                String token = request.param("accessToken");
                if (token == null || token.isEmpty()) {
                    return new JSONObject().put("code", 400).put("message", "no token").toString();
                }
                String uid = String.valueOf(Math.abs(token.hashCode()) % 100000000);
                return new JSONObject().put("code", 100).put("message", "success").put("result", new JSONObject()
                        .put("uid", uid).put("accessToken", "at-" + uid).put("refreshToken", "rt-" + uid)).toString();
            });
        }
        server.handle("*", BASE + "report.html", request -> new JSONObject().put("code", 100).toString());
    }
}
