/*
 * Assembles device, game and user information into the JSON and parameter maps sent with SDK
 * requests, and caches device details. `init` loads the channel, server-side udid, optional model
 * override and game version. After that, `getDeviceMap` and `getDeviceParamsForUid` build a JSON
 * string with `buildDeviceJson`. `buildEnvParams` then sends that string as plain "device" or
 * encrypted "env", depending on `encryptEnabled`, which `ConfigInitializer` sets. Detailed
 * hardware and identifier fields are added only once the stored agreement flag says agreement is
 * no longer needed.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.m6.cache.RefreshableValue;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.storage.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holds mutable device state shared by every request that builds device params. It is reached
 * through the `SdkProvider` singleton.
 */
class DeviceProvider {
    // Device info.
    private String deviceModel = DeviceUtils.model;
    /**
     * Starts as the platform release and may be replaced, or blanked, by `loadModelFromSdcard`.
     */
    private String deviceModelVersion = DeviceUtils.release;
    /**
     * Computed lazily by `getScreenResolution`.
     */
    private String screenResolution;
    /**
     * Returned by `getDeviceIdentifier` in cloud mode when it is non-empty.
     */
    private String cachedIdentifier;
    // Game app info
    private String gameVersion = "";
    private long gameVersionCode = 0;
    private final ModelCache resolutionCache = new ModelCache();
    /**
     * Set from the conf-init response; while it is false, device params are always sent
     * unencrypted.
     */
    boolean encryptEnabled;
    final AntiFraudProvider systemInfo = new AntiFraudProvider();
    private final CanalProvider canalProvider = new CanalProvider();
    /**
     * Supplies the value sent as "UDID"; `saveUdid` caches a new value into it.
     */
    private final ServerUdidProvider udidHolder = new ServerUdidProvider();
    /**
     * Supplies the locally generated value sent as "DEVICE_IDENTIFIER" and returned by `getUdid`.
     */
    private final UdidProvider udidProvider = new UdidProvider();
    private final DeviceEncrypter udidStore = new DeviceEncrypter();

    /**
     * Returns a map with exactly one key. It is "env" when encryption is on and `encrypt` returns
     * non-null; otherwise it is "device" with the plain JSON. A null from `encrypt` therefore
     * falls back to the plain form.
     */
    private ParamMap<String, String> buildEnvParams(String deviceId) {
        ParamMap<String, String> map = new ParamMap<String, String>();
        if (encryptEnabled) {
            String env = udidStore.encrypt(deviceId);
            if (env != null) {
                map.put("env", env);
                return map;
            }
        }

        map.put("device", deviceId);
        return map;
    }

    /**
     * Returns the stringer with its object still open, so callers can append more keys before
     * calling `endObject`.
     */
    private JSONStringer buildDeviceJson() throws JSONException {
        SdkProvider sdk = SdkProvider.getInstance();
        OperateConfig game = SdkHolder.getInstance().getConfig();
        JSONStringer deviceJson = new JSONStringer();
        deviceJson.object().key("DEVICE_IDENTIFIER").value(getUdid())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkProvider.getSdkVersion())
                .key("GAME_KEY").value(game == null ? "" : game.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(Support.getContext().getPackageName())
                .key("RUNTIME").value(AppUtils.getAppOrigin())
                .key("CANAL_IDENTIFIER").value(canalProvider.getCanal())
                .key("UDID").value(udidHolder.getUdid())
                .key("DEBUG").value(game == null ? "" : String.valueOf(game.isDebugEnabled()))
                .key("VIP_INFO").value(sdk.getUser() == null ? "" : sdk.getUser().vipInfo)
                .key("TEAM").value(sdk.getConfig() == null
                || sdk.getConfig().teamInfo == null ? "" : sdk.getConfig().teamInfo.teamId);

        // "SERVER_SERIAL" is added only when the user has a non-empty server; otherwise the key is
        // left out rather than sent empty.
        String server = "";
        if (sdk.getUser() != null) {
            server = sdk.getUser().server;
        }
        if (!TextUtils.isEmpty(server)) {
            deviceJson.key("SERVER_SERIAL").value(server);
        }

        // Further device fields only once the agreement no longer has to be accepted.
        if (!sdk.needAgree()) {
            // The "NETWORK_TYPE" value comes from `resolutionCache`, whose `load` reads the
            // network type.
            deviceJson.key("SCREEN_RESOLUTION").value(getScreenResolution())
                    .key("DEVICE_MODEL").value(deviceModel)
                    .key("DEVICE_MODEL_VERSION").value(deviceModelVersion)
                    .key("SYSTEM_VERSION").value(DeviceUtils.release)
                    .key("GAME_BOX_VERSION").value(AppUtils.getCachedVersionName())
                    .key("NETWORK_TYPE").value(resolutionCache.get());

            // A preference value, when present, takes precedence over the device id from
            // `systemInfo`.
            String sm = PrefUtil.getString(
                    "game_mock_sm_key", systemInfo.getDeviceId());
            if (!TextUtils.isEmpty(sm)) {
                deviceJson.key("DEVICE_IDENTIFIER_SM").value(sm);
            }
        }

        return deviceJson;
    }

    /**
     * Closes the open object after adding "UID". If JSON building fails, the result is "{}" rather
     * than an exception.
     */
    private String buildUidJson(String uid) {
        String device;
        try {
            device = buildDeviceJson().key("UID").value(uid).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            device = "{}";
        }
        return device;
    }

    private String getScreenResolution() {
        if (screenResolution == null) {
            // Computed once and then reused; for a 1080 by 2340 screen it yields "1080*2340".
            screenResolution = ResUtils.getScreenWidth() + "*" + ResUtils.getScreenHeight();
        }
        return screenResolution;
    }

    /**
     * Builds params for an explicit uid instead of the current user's.
     */
    ParamMap<String, String> getDeviceParamsForUid(String uid) {
        return buildEnvParams(buildUidJson(uid));
    }

    String getCanalId() {
        return canalProvider.getCanal();
    }

    ParamMap<String, String> getDeviceMap() {
        return buildEnvParams(getDeviceIdentifier());
    }

    /**
     * Returns "" when encryption is off, so callers get no encrypted value until conf-init has
     * enabled it.
     */
    String getEncryptedDeviceId() {
        return encryptEnabled ? udidStore.encrypt(getDeviceIdentifier()) : "";
    }

    void saveUdid(String udid) {
        udidHolder.cacheUdid(udid);
    }

    /**
     * A reduced JSON without user, udid or agreement-gated fields; `ConfigInitializer` uses it as
     * the conf-init body before encryption is known.
     */
    String buildInfoJson() {
        OperateConfig game = SdkHolder.getInstance().getConfig();
        try {
            return new JSONStringer()
                    .object()
                    .key("SDK_VERSION").value(SdkProvider.getSdkVersion())
                    .key("GAME_KEY").value(game == null ? "" : game.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(Support.getContext().getPackageName())
                    .key("RUNTIME").value(AppUtils.getAppOrigin())
                    .key("CANAL_IDENTIFIER").value(canalProvider.getCanal())
                    .endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    String getDeviceIdentifier() {
        // In cloud mode a non-empty cached identifier wins; otherwise the JSON is rebuilt on every
        // call, so it reflects the current user.
        if (getGameInfo() != null && getGameInfo().isForCloud()
                && !TextUtils.isEmpty(cachedIdentifier)) {
            return cachedIdentifier;
        }

        UserModel user = SdkProvider.getInstance().getUser();
        // A missing user or uid is sent as an empty "UID" rather than null.
        String uid = user == null || user.uid == null ? "" : user.uid;
        return buildUidJson(uid);
    }

    String getUdid() {
        return udidProvider.getUdid();
    }

    String getDeviceModel() {
        return deviceModel;
    }

    void init() {
        // Device info is loaded here only after agreement; `SdkProvider.releaseResources` also
        // loads it.
        if (!SdkProvider.getInstance().needAgree()) {
            systemInfo.load();
        }
        canalProvider.init();
        udidHolder.init();
        // Runs before the log line below, so the logged identifier already holds any model
        // override.
        loadModelFromSdcard();
        gameVersion = AppUtils.getAppVersionName();
        gameVersionCode = AppUtils.getAppVersionCode();

        SdkProvider.log.debug("DeviceProvider had init: {0}", getDeviceIdentifier());
    }

    OperateConfig getGameInfo() {
        return SdkHolder.getInstance().getConfig();
    }

    /**
     * Fed to "NETWORK_TYPE"; `load` re-reads the network type from `DeviceUtils` whenever
     * `RefreshableValue` needs a fresh value.
     */
    static class ModelCache extends RefreshableValue<String> {
        public ModelCache() {
            super(60 * 1000);
        }

        @Override
        protected String load() {
            return DeviceUtils.getNetworkType();
        }
    }

    /**
     * Does nothing if the file is absent, empty or not valid JSON; a parse error is logged, and
     * both fields are left as they were.
     */
    void loadModelFromSdcard() {
        if (!FileUtils.exists("/mnt/sdcard/model.json")) {
            return;
        }
        String model = FileUtils.readText("/mnt/sdcard/model.json");
        if (!TextUtils.isEmpty(model)) {
            try {
                // Strips carriage returns, newlines and tabs before parsing.
                model = model.replaceAll("[\r\n\t]", "");
                JSONObject json = new JSONObject(model);
                // A missing "model" key keeps the current model.
                deviceModel = json.optString("model", deviceModel);
                // A missing "version" key blanks the version rather than keeping it; for example,
                // {"model":"X"} gives model "X" and version "".
                deviceModelVersion = json.optString("version", "");
            } catch (JSONException e1) {
                SdkProvider.log.debug(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Returns the server-side udid from `udidHolder`, unlike `getUdid`, which returns the locally
     * generated one.
     */
    String getUdidValue() {
        return udidHolder.getUdid();
    }
}
