// Stand-in for the game server's share endpoint: share-info answers the game key of the request's
// device JSON with what the game share sheet shows: the title and the links (the shared config)
// naming that game, the channels offered (the game box's feed, group and private message; the
// picture maker, QQ, Qzone, WeChat and Moments; for the picture, saving it instead of the maker),
// the messages, and the picture's address, which it serves: a PNG drawn for that game key.
// Without a game key it answers 403, and the picture 404.
package local.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareEndpoints {
    static final String HOST = "m.api.example";

    private ShareEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle(HOST, "/openapiv2/share-info.html", ShareEndpoints::info);
        server.handle(HOST, "/share/picture.png", ShareEndpoints::picture);
    }

    private static String info(LocalServer.Request request) throws Exception {
        String key;
        try {
            key = new JSONObject(String.valueOf(request.param("device"))).optString("GAME_KEY");
        } catch (JSONException e) {
            key = "";
        }
        if (key.isEmpty()) {
            return new JSONObject().put("code", 403).put("message", "No game to share").toString();
        }
        String title = "Play game " + key + " with me";
        JSONObject box = channels("feed", "Feed", "group", "Group", "pm", "Message");
        return new JSONObject().put("code", 200).put("message", "ok").put("result", new JSONObject()
                .put("detail", new JSONObject().put("4399", box)
                        .put("other", channels("make", "Picture", "qq", "QQ", "qzone", "Qzone", "wxhy", "WeChat", "wxpyq", "Moments")))
                .put("pic", new JSONObject().put("4399", box)
                        .put("other", channels("save", "Save", "qq", "QQ", "qzone", "Qzone", "wxhy", "WeChat", "wxpyq", "Moments"))
                        .put("url", "https://" + HOST + "/share/picture.png?game=" + key))
                .put("share", new JSONObject().put("title", title)
                        .put("not_gamebox", "Install the game box to share")
                        .put("not_qq", "Install QQ to share").put("not_qq_space", "Install QQ to share to Qzone")
                        .put("not_weixin", "Install WeChat to share")
                        .put("save_success", "Picture saved").put("save_fail", "The picture could not be saved")
                        .put("share_success", "Shared"))
                .put("config", new JSONObject().put("title", title)
                        .put("url", "https://a.gamebox.example/mobile/game-" + key + ".html").toString()))
                .toString();
    }

    private static JSONObject channels(String... funcNames) throws JSONException {
        JSONObject channels = new JSONObject();
        for (int i = 0; i < funcNames.length; i += 2) {
            channels.put(funcNames[i], new JSONObject().put("func", funcNames[i]).put("name", funcNames[i + 1]));
        }
        return channels;
    }

    /** The share picture of the game asked: stripes in a colour of its key. */
    private static String picture(LocalServer.Request request) throws Exception {
        String key = request.param("game");
        if (key == null || key.isEmpty()) {
            request.status = 404;
            return "";
        }
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(key.hashCode() & 0xffffff);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, (y / 30) % 2 == 0 ? colour.getRGB() : Color.WHITE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        request.contentType = LocalServer.BINARY;
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
