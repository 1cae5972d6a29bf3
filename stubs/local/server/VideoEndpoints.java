// Stand-in for the game server's video endpoints: the ffmpeg library descriptor (for the abi type
// asked, with the md5 of the library it serves; the server's signing key is not here, so the sign
// it gives is empty and the client's check refuses it) and the game box's publish limit.
package local.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class VideoEndpoints {
    public static final int MIN_DURATION = 5;

    private VideoEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle("api.example", "/openapiv2/abiLoad-get.html", VideoEndpoints::descriptor);
        server.handle("api.example", "/download/ffmpeg.so", r -> library(r.param("type")));
        server.handle("video.api.example", "/openapiv2/video-publish-limit.html", r -> ok(new JSONObject()
                .put("min_duration", MIN_DURATION).put("message", "A video needs " + MIN_DURATION + " s at least")));
    }

    private static String library(String type) {
        return "ffmpeg stand-in library for abi type " + type;
    }

    private static String descriptor(LocalServer.Request r) throws Exception {
        String type = r.param("type");
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(library(type).getBytes(StandardCharsets.UTF_8))).toString(16);
        while (md5.length() < 32) md5 = "0" + md5;
        JSONObject result = new JSONObject().put("isUpgrade", md5.equals(r.param("md5")) ? 0 : 1)
                .put("url", "https://api.example/download/ffmpeg.so?type=" + type).put("md5", md5)
                .put("time", System.currentTimeMillis() / 1000).put("sign", "");
        return ok(result);
    }

    private static String ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result).toString();
    }
}
