// Stand-in for the game server's anti-addiction side: the play-time heartbeat, the real-name
// submission and its two labels (the form, the under-18 confirmation), the popup stat and the
// forum page the popups link to. The label endpoint is shared with the login side: keys not
// answered here go to the endpoint registered before (read from the server's table). One player
// per device: a real-name submission is for the uid of the last heartbeat. The ID arrives encoded
// as the client's SignUtil encodes it; one of the wrong length or check digit (ISO 7064 mod 11-2)
// or with no valid birth date is refused, else the birth date tells a minor from an adult. A minor
// may play LIMIT seconds (the largest duration reported), and not at night (NIGHT_START to
// NIGHT_END by the server's clock). An account the server asks to confirm
// with a face check (requireFaceCheck: a registered adult) gets the face popup (pop_config type 7,
// its order "fv-<uid>"), the face banner (type 6) and the reasons (other_popups type 8) until
// the face SDK's pass for that order is uploaded (MiscEndpoints).
package local.server;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class AntiEndpoints {
    public static final int LIMIT = 120;
    public static final int INTERVAL = 60;
    public static final int REST = 600;
    public static final int NIGHT_START = 22;
    public static final int NIGHT_END = 8;
    private static final String HOST = "api.example";

    private static final class Player {
        boolean realName;
        boolean faceCheck;
        boolean minor;
        int played;
    }

    private static final Map<String, Player> players = new HashMap<>();
    private static final LocalServer.Endpoint LABEL = AntiEndpoints::label;
    private static LocalServer.Endpoint otherLabels;
    private static String currentUid;
    private static Clock clock = Clock.systemDefaultZone();

    public static void install(LocalServer server) {
        synchronized (players) {
            players.clear();
            currentUid = null;
            clock = Clock.systemDefaultZone();
        }
        server.handle("apps.sdk.example", "/online/heartbeat", AntiEndpoints::heartbeat);
        server.handle(HOST, "/openapiv2/oauth-realname.html", AntiEndpoints::realName);
        LocalServer.Endpoint before = registered(server, HOST + "/openapiv2/label-index.html");
        if (before != LABEL) {
            otherLabels = before;
        }
        server.handle(HOST, "/openapiv2/label-index.html", LABEL);
        server.handle("click.sdk.example", "/c.jpg", request -> "");
        server.handle(HOST, "/anti/forum.html", request -> {
            request.contentType = "text/html; charset=utf-8";
            return "<html><body><h3>Play-time rules</h3><p>Minors may play a limited time each day.</p></body></html>";
        });
    }

    public static void requireFaceCheck(String uid) {
        synchronized (players) {
            Player player = players.computeIfAbsent(uid, k -> new Player());
            player.realName = true;
            player.faceCheck = true;
        }
    }

    /** Sets the server's clock (the time each request is answered at). */
    public static void setClock(Clock serverClock) {
        clock = serverClock;
    }

    private static String heartbeat(LocalServer.Request request) {
        String uid = request.param("uid");
        if (uid == null || uid.isEmpty() || request.param("ptid") == null) {
            return "{\"code\":401,\"message\":\"params error\"}";
        }
        synchronized (players) {
            currentUid = uid;
            Player player = players.computeIfAbsent(uid, k -> new Player());
            String base = "\"token\":\"hb-" + uid + "\",\"interval\":" + INTERVAL;
            if (player.faceCheck && !MiscEndpoints.isFaceVerified("fv-" + uid)) {
                return "{\"code\":201,\"message\":\"face check needed\",\"result\":{" + base + ",\"pop_config\":["
                        + "{\"type\":7,\"icon\":\"face_detect\",\"title\":\"Face check\","
                        + "\"content\":\"Play goes on after the account holder's face check.\","
                        + "\"link\":{\"name\":\"Questions\",\"url\":\"https://" + HOST + "/anti/forum.html\"},"
                        + "\"buttons\":[{\"name\":\"Start\",\"order_no\":\"fv-" + uid + "\"},"
                        + "{\"name\":\"Why?\",\"popup_id\":\"fv_why\"}]},"
                        + "{\"type\":6,\"title\":\"Face check\",\"content\":\"Waiting for the face check.\","
                        + "\"countdown\":{\"text\":\"Close\"}}],"
                        + "\"other_popups\":{\"fv_why\":{\"type\":8,\"title\":\"Why a face check\","
                        + "\"content\":\"The registered ID holder must play on this account.\","
                        + "\"buttons\":[{\"name\":\"Start\",\"order_no\":\"fv-" + uid + "\"},"
                        + "{\"name\":\"Later\",\"func\":\"fv_exit_popup\"}]}}}}";
            }
            if (!player.realName) {
                return "{\"code\":201,\"message\":\"real name needed\",\"result\":{" + base
                        + ",\"pop_config\":[" + realNameForm(1) + "]}}";
            }
            if (!player.minor) {
                return "{\"code\":100,\"message\":\"success\",\"result\":{" + base + ",\"verify_status\":1,\"idcard_status\":1}}";
            }
            LocalDateTime now = LocalDateTime.now(clock);
            if (now.getHour() >= NIGHT_START || now.getHour() < NIGHT_END) {
                LocalDateTime end = now.toLocalDate().plusDays(now.getHour() < NIGHT_END ? 0 : 1).atTime(NIGHT_END, 0);
                return "{\"code\":202,\"message\":\"night\",\"result\":{" + base + ",\"time_remaining\":0,"
                        + "\"pop_config\":[{\"type\":1,\"id\":\"night\",\"must\":1,\"do_logout\":1,"
                        + "\"content\":\"" + String.format("Minors may not play from %02d:00 to %02d:00.", NIGHT_START, NIGHT_END)
                        + "\",\"tips\":\"You can play again in %before_start%.\",\"before_start\":"
                        + Duration.between(now, end).getSeconds() + ",\"before_start_format\":\"%hour% h %min% min\","
                        + "\"buttons\":[{\"name\":\"OK\"}]}]}}";
            }
            player.played = Math.max(player.played, parse(request.param("duration")));
            int remaining = LIMIT - player.played;
            String logout = "{\"type\":1,\"id\":\"time_up\",\"must\":1,\"do_logout\":1,"
                    + "\"content\":\"Today's play time is used up.\",\"tips\":\"You can play again in %before_start%.\","
                    + "\"before_start\":" + REST + ",\"before_start_format\":\"%min% min %sec% s\","
                    + "\"link\":{\"name\":\"Rules\",\"url\":\"https://" + HOST + "/anti/forum.html\"},"
                    + "\"buttons\":[{\"name\":\"OK\"}]}";
            if (remaining <= 0) {
                return "{\"code\":202,\"message\":\"time is up\",\"result\":{" + base + ",\"time_remaining\":0,"
                        + "\"pop_config\":[" + logout + "]}}";
            }
            return "{\"code\":202,\"message\":\"minor\",\"result\":{" + base + ",\"time_remaining\":" + remaining
                    + ",\"verify_status\":1,\"idcard_status\":1"
                    + ",\"pop_config\":[{\"type\":2,\"id\":\"minor_tip\",\"content\":\"You are under 18: "
                    + remaining + " s of play left today.\",\"link\":{\"name\":\"Pay limit\",\"url\":\"pay_limit\"},"
                    + "\"final\":{\"time\":5,\"text\":\"Close\"}}]"
                    + ",\"countdown\":[{\"type\":2,\"moment\":60,\"content\":\"One minute of play left.\",\"final\":{\"time\":5,\"text\":\"Close\"}}]"
                    + ",\"offline\":" + logout
                    + ",\"other_popups\":{\"pay_limit\":{\"type\":1,\"title\":\"Pay limit\","
                    + "\"content\":\"Under 16: at most 50 per payment.\",\"tips\":\"Limits for minors.\","
                    + "\"buttons\":[{\"name\":\"OK\"}]}}}}";
        }
    }

    /** The real-name form (pop_config type 3); onlyFirst: asked by the heartbeat once per player. */
    private static String realNameForm(int onlyFirst) {
        return "{\"type\":3,\"only_first\":" + onlyFirst + ",\"id\":\"real_name\",\"title\":\"Real-name registration\","
                + "\"warn_text\":\"Play needs a real-name registration.\",\"warn_type\":1,"
                + "\"name_label\":\"Name\",\"identify_label\":\"ID number\",\"name_hint\":\"Your name\","
                + "\"identify_hint\":\"18-character ID number\",\"tip\":\"The data is only used for the check.\","
                + "\"link\":{\"name\":\"Questions\",\"url\":\"https://" + HOST + "/anti/forum.html\"},"
                + "\"commit\":{\"show\":1,\"text\":\"Submit\"},\"default_account\":{\"show\":0,\"text\":\"\"}}";
    }

    private static String realName(LocalServer.Request request) {
        String name = request.param("real_name");
        String id = decode("UPaGq", request.param("id_serial"));
        if (name == null || name.isEmpty() || id.isEmpty()) {
            return "{\"code\":400,\"message\":\"Name and ID number are needed.\"}";
        }
        LocalDate birth = birthDate(id);
        if (birth == null) {
            return "{\"code\":400,\"message\":\"The ID number is not valid.\"}";
        }
        synchronized (players) {
            if (currentUid == null) {
                return "{\"code\":401,\"message\":\"No player.\"}";
            }
            Player player = players.computeIfAbsent(currentUid, k -> new Player());
            player.realName = true;
            player.minor = birth.plusYears(18).isAfter(LocalDate.now(clock));
        }
        return "{\"code\":200,\"message\":\"Registered.\",\"result\":{\"id_info\":{\"idcard_state\":1,"
                + "\"id_checked_real\":true,\"idcard_editable\":false,\"validateState\":1}}}";
    }

    /** The value as SignUtil.encode sent it: Base64 of the bytes XOR-ed with the key's bytes in turn. */
    private static String decode(String key, String value) {
        try {
            byte[] data = Base64.getDecoder().decode(String.valueOf(value));
            byte[] keys = key.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= keys[i % keys.length];
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The birth date of an 18-character ID whose mod 11-2 check character is right, else null. */
    private static LocalDate birthDate(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum = (sum + id.charAt(i) - '0') * 2 % 11;
        }
        int check = (12 - sum % 11) % 11;
        if (Character.toUpperCase(id.charAt(17)) != (check == 10 ? 'X' : (char) ('0' + check))) {
            return null;
        }
        try {
            return LocalDate.parse(id.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static LocalServer.Endpoint registered(LocalServer server, String key) {
        try {
            Field table = LocalServer.class.getDeclaredField("endpoints");
            table.setAccessible(true);
            return ((Map<String, LocalServer.Endpoint>) table.get(server)).get(key);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String label(LocalServer.Request request) throws Exception {
        String key = String.valueOf(request.param("key"));
        if (key.equals("sdk_smrz_window_v2")) {
            return "{\"code\":200,\"message\":\"success\",\"result\":" + realNameForm(0) + "}";
        }
        if (key.equals("sdk_smrz_window_ok")) {
            return "{\"code\":200,\"message\":\"success\",\"result\":{\"title\":\"Under 18\","
                    + "\"content\":\"Players under 18 have limited play time.\","
                    + "\"btn_ok\":{\"name\":\"Confirm\"},\"btn_cancel\":{\"name\":\"Back\"}}}";
        }
        if (otherLabels != null) {
            return otherLabels.answer(request);
        }
        request.status = 404;
        return "";
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
