/*
 * Parses the start-up configuration reply into one public field per block. isSuccess checks the
 * reply, then parse replaces every block with a new object built from its sub-object.
 * setFuncSwitch and setSdkCheck later apply the other replies onto this same object, so
 * setFuncSwitch needs parse to have run, or the feature fields are still null. Each nested class
 * reads with opt getters, so a missing key gives false, 0, the empty string or the stated default
 * instead of throwing.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's configuration from the server's conf reply, with the function switches and the
 * sdk_check block of the other two start requests set on it. Missing blocks read as defaults.
 */
public class AppConfig2 implements ResponseParser {
    /**
     * Built from an empty object, so the two intervals already hold their defaults of 5 and 1
     * before any reply is parsed.
     */
    public ServerConfig serverConfig = new ServerConfig(new JSONObject());
    public TeamInfo teamInfo;
    public Agreement agreement;
    public Intercept intercept;
    public AntiConfig antiAddiction;
    public GameParams gameParams;
    /**
     * Null until parse runs; setFuncSwitch dereferences assist, padCheck and abnormalCheck, as
     * well as antiAddiction.
     */
    public FeatureConfig heartbeat, abnormalCheck, assist, padCheck, viceConfig;
    /**
     * activation reads the "activation" block and activationConfig reads the "dujia" block; both
     * use the same class.
     */
    public ActivationConfig activation, activationConfig;
    public AppInfo appInfo;
    public CouponPages couponPages;
    /**
     * Both names point at one object, set together in parse.
     */
    public GameConfig game, gameInfo;
    public GameBox gameBox;
    public HideGuide hideGuide;
    public LoginSettings loginSettings;
    public SdkInfo sdkInfo;
    public SdkConfig sdkConfig;
    /**
     * Starts as an all-default config, so showDialog reads false until setSdkCheck runs.
     */
    public LintConfig sdkCheck = new LintConfig(new JSONObject());

    /**
     * Never returns null: a null reply, a missing key or a non-object value all give a new empty
     * object. For example obj(null, "server") is {}, and ServerConfig then keeps its defaults.
     */
    private static JSONObject obj(JSONObject json, String key) {
        JSONObject o = json == null ? null : json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Passes only when the validator's checks hold, code equal to 200 and a non-empty result;
        // the HTTP status argument is not consulted.
        return new JsonValidator().addEquals(200, "code").addNotEmpty("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Every block is rebuilt, so switches set earlier by setFuncSwitch are replaced by this
        // reply's values.
        serverConfig = new ServerConfig(obj(json, "server"));
        teamInfo = new TeamInfo(obj(json, "team"));
        agreement = new Agreement(obj(json, "agreement"));
        intercept = new Intercept(obj(json, "intercept"));
        antiAddiction = new AntiConfig(obj(json, "anti_addiction"));
        gameParams = new GameParams(obj(json, "game_params"));
        heartbeat = new FeatureConfig(obj(json, "heartbeat"));
        abnormalCheck = new FeatureConfig(obj(json, "abnormal_check"));
        assist = new FeatureConfig(obj(json, "assist"));
        padCheck = new FeatureConfig(obj(json, "pad_check"));
        viceConfig = new FeatureConfig(obj(json, "vice"));
        activation = new ActivationConfig(obj(json, "activation"));
        activationConfig = new ActivationConfig(obj(json, "dujia"));
        appInfo = new AppInfo(obj(json, "app"));
        couponPages = new CouponPages(obj(json, "coupon"));
        // One shared object under both names, so a change made through one is seen through the
        // other.
        game = gameInfo = new GameConfig(obj(json, "game"));
        gameBox = new GameBox(obj(json, "game_box"));
        // The same game_box block is also handed to a new GameBoxDownloader each time parse runs.
        new GameBoxDownloader().init(obj(json, "game_box"));
        hideGuide = new HideGuide(obj(json, "hide_guide"));
        loginSettings = new LoginSettings(obj(json, "login"));
        sdkInfo = new SdkInfo(obj(json, "sdk"));
        // sdkInfo must be built first because SdkConfig keeps a reference to it.
        sdkConfig = new SdkConfig(obj(json, "sdk_config"), sdkInfo);
    }

    /** The func-switch reply: turns features on or off. */
    public void setFuncSwitch(JSONObject data) {
        // Each switch keeps its current value when its key is missing. For example
        // {"assist_switch":false} turns assist off and leaves the other three as parse set them.
        assist.enabled = data.optBoolean("assist_switch", assist.enabled);
        padCheck.enabled = data.optBoolean("pad_check_switch", padCheck.enabled);
        abnormalCheck.enabled = data.optBoolean("abnormal_check_switch", abnormalCheck.enabled);
        antiAddiction.enabled = data.optBoolean("anti_addiction_switch", antiAddiction.enabled);
    }

    public void setSdkCheck(JSONObject data) {
        // Replaces the whole packaging check at once; data must not be null, because LintConfig
        // reads it directly.
        sdkCheck = new LintConfig(data);
    }

    public static class ServerConfig {
        public long foregroundCheckInterval, scheduleInterval;

        ServerConfig(JSONObject j) {
            // Absent keys give 5 and 1.
            foregroundCheckInterval = j.optLong("foreground_check_interval", 5);
            scheduleInterval = j.optLong("schedule_interval", 1);
        }
    }

    public static class TeamInfo {
        public String teamId;

        TeamInfo(JSONObject j) {
            teamId = j.optString("team_id");
        }
    }

    public static class Agreement {
        public String protocol;

        Agreement(JSONObject j) {
            protocol = j.optString("protocol");
        }
    }

    public static class Intercept {
        public boolean hasIntercept, canClose;
        public String agreementProtocol;

        Intercept(JSONObject j) {
            hasIntercept = j.optBoolean("has_intercept");
            // can_close defaults to true, so closing is allowed unless the reply sets it to false.
            canClose = j.optBoolean("can_close", true);
            agreementProtocol = j.optString("agreement_protocol");
        }
    }

    public static class AntiConfig {
        public boolean enabled;
        public int retryLimit;
        public String title, message;
        public DialogButton[] buttons;

        AntiConfig(JSONObject j) {
            enabled = j.optBoolean("enabled");
            retryLimit = j.optInt("retry_limit", 3);
            title = j.optString("title");
            message = j.optString("message");
            JSONArray array = j.optJSONArray("buttons");
            // buttons stays null when the key is absent or is not an array, so readers must handle
            // a null array.
            if (array != null) {
                buttons = new DialogButton[array.length()];
                for (int i = 0; i < buttons.length; i++) {
                    JSONObject b = array.optJSONObject(i);
                    // A non-object element leaves a null slot, so the length still matches the
                    // reply. For example [{"label":"OK"}, 5] gives one button, then null.
                    buttons[i] = b == null ? null : new DialogButton(b);
                }
            }
        }

        public static class DialogButton {
            public String label, action;

            DialogButton(JSONObject j) {
                label = j.optString("label");
                action = j.optString("action");
            }
        }
    }

    public static class GameParams {
        public int defaultInterval, maxRetry, retryDelay;
        public String ptid, secret;
        public boolean signRequired;

        GameParams(JSONObject j) {
            // Missing values give an interval of 75, no retries (0) and a retry delay of 5.
            defaultInterval = j.optInt("default_interval", 75);
            maxRetry = j.optInt("max_retry");
            retryDelay = j.optInt("retry_delay", 5);
            ptid = j.optString("ptid");
            secret = j.optString("secret");
            signRequired = j.optBoolean("sign_required");
        }
    }

    /** A feature with its switch, its period in seconds and its page. */
    public static class FeatureConfig {
        public boolean enabled;
        public int interval;
        public String url;

        FeatureConfig(JSONObject j) {
            enabled = j.optBoolean("enabled");
            // interval falls back to 60 when the block omits it.
            interval = j.optInt("interval", 60);
            url = j.optString("url");
        }
    }

    /**
     * A start gate's dialog: "activation" the early-access key (cdkey) at the SDK start, "dujia" the
     * exclusive-game check after a login. Each gate runs only when its block is enabled.
     */
    public static class ActivationConfig {
        public int type, gameId;
        public String forumId, threadId, url, pageTitle, title, getCdkText, confirmText, negativeText;
        public boolean enabled, hykbSkip;

        ActivationConfig(JSONObject j) {
            enabled = j.optBoolean("enabled");
            type = j.optInt("type");
            gameId = j.optInt("game_id");
            // The ids are kept as strings and default to "0" rather than the empty string.
            forumId = j.optString("forum_id", "0");
            threadId = j.optString("thread_id", "0");
            url = j.optString("url");
            pageTitle = j.optString("page_title");
            title = j.optString("title");
            getCdkText = j.optString("get_cdk_text");
            confirmText = j.optString("confirm_text");
            negativeText = j.optString("negative_text");
            hykbSkip = j.optBoolean("hykb_skip");
        }
    }

    public static class AppInfo {
        public String appId, clientId;

        AppInfo(JSONObject j) {
            appId = j.optString("app_id");
            clientId = j.optString("client_id");
        }
    }

    public static class CouponPages {
        public String couponCenterUrl, myCouponUrl;

        CouponPages(JSONObject j) {
            couponCenterUrl = j.optString("center_url");
            myCouponUrl = j.optString("mine_url");
        }
    }

    public static class GameConfig {
        public String gameId, key;

        GameConfig(JSONObject j) {
            gameId = j.optString("game_id");
            key = j.optString("key");
        }
    }

    public static class GameBox {
        public boolean oauthEnabled, gameCenterRequired;

        GameBox(JSONObject j) {
            oauthEnabled = j.optBoolean("oauth_enabled");
            gameCenterRequired = j.optBoolean("game_center_required");
        }
    }

    public static class HideGuide {
        public String setOneImage, setOneText, setTwoImage, setTwoText;

        HideGuide(JSONObject j) {
            setOneImage = j.optString("set_one_image");
            setOneText = j.optString("set_one_text");
            setTwoImage = j.optString("set_two_image");
            setTwoText = j.optString("set_two_text");
        }
    }

    public static class LoginSettings {
        public boolean forceLogout;

        LoginSettings(JSONObject j) {
            forceLogout = j.optBoolean("force_logout");
        }
    }

    public static class SdkInfo {
        public String url, sdkName, clientId, appId, appKey;

        SdkInfo(JSONObject j) {
            // The "stat_url" key is stored as url.
            url = j.optString("stat_url");
            sdkName = j.optString("name");
            clientId = j.optString("client_id");
            appId = j.optString("app_id");
            appKey = j.optString("app_key");
        }
    }

    public static class SdkConfig {
        public boolean agreed;
        public int protocolVersion;
        public SdkInfo sdkInfo;

        SdkConfig(JSONObject j, SdkInfo sdkInfo) {
            agreed = j.optBoolean("agreed");
            protocolVersion = j.optInt("protocol_version");
            // Holds the same SdkInfo object as the outer sdkInfo field.
            this.sdkInfo = sdkInfo;
        }
    }

    /** The packaging check: whether to show its dialog, the report header and module name. */
    public static class LintConfig {
        public boolean showDialog;
        public String header, moduleName;

        LintConfig(JSONObject j) {
            // Absent keys leave showDialog false and both strings empty, which is also the state
            // before setSdkCheck is called.
            showDialog = j.optBoolean("show_dialog");
            header = j.optString("header");
            moduleName = j.optString("module_name");
        }
    }
}
