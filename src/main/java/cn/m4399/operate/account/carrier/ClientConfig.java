/*
 * Holds the decrypted remote login configuration: SDK credentials, passport URLs, an ordered list
 * of provider keys per carrier key, and the set of SDK type names that need a new-user check.
 * parse decrypts the "config" field and passes the JSON to applyConfig. resolveMinor then picks
 * the SDK type at the current index, hasNextMinor and nextMinor step through the alternatives, and
 * resetIndex starts over. major and index are state shared by these calls. hasNextMinor reads the
 * array chosen by the most recent resolveMinor, so resolveMinor must run first.
 */
package cn.m4399.operate.account.carrier;

import android.util.Base64;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ParamMap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseParser, Serializable {
    // carrier -> (provider key -> SDK type)
    private static final ParamMap<String, MinorMap> PROVIDER_MAP = new ParamMap<String, MinorMap>()
            .with("mobile", new MinorMap()
                    .with("", "CmMobile")
                    .with("unicom", "CuMobile")
                    .with("tianyi", "CtMobile"))
            .with("unicom", new MinorMap()
                    .with("", "CmUnicom")
                    .with("unicom", "CuUnicom")
                    .with("tianyi", "CtUnicom"))
            .with("telecom", new MinorMap()
                    .with("", "CmTelecom")
                    .with("unicom", "CuTelecom")
                    .with("tianyi", "CtTelecom"));

    /**
     * The IV for decrypting the remote config
     */
    private static final byte[] DES_IV = {};
    /**
     * The credential fields stay null until applyConfig finds the matching sub-object under "app".
     * A missing sub-object leaves its fields unchanged.
     */
    private String tianyiAppId;
    private String tianyiSecret;
    private String tianyiApi;
    private String unicomSecret;
    private String unicomPublicKey;
    private String unicomApi;
    private String defaultAppId;
    private String defaultSecret;
    private String cmApi;
    /**
     * Null means no config has been applied; isLoaded tests exactly this. Each entry maps a
     * carrier key to a filtered array of provider keys, in the order the server sent them.
     */
    private JSONObject providers;
    /**
     * Holds SDK type names such as "CuTelecom", not provider keys. applyConfig only adds to the
     * set and never clears it, so applying twice on one instance accumulates entries.
     */
    final Set<String> newerCheckMinors = new HashSet<>();
    /**
     * Written by resolveMinor and read by hasNextMinor, so both look at the same providers array.
     */
    String major;
    /**
     * Position in the current providers array. It starts at 0, nextMinor advances it, and
     * resetIndex sets it back to 0.
     */
    private int index;

    /**
     * Removes every backslash, decodes Base64, decrypts with DES/CBC/PKCS5Padding and reads the
     * bytes as UTF-8. Any exception, including a null input, is printed and "{}" is returned.
     * applyConfig can therefore still run on an empty object rather than parse failing.
     */
    private static String decrypt(String encrypted) {
        String result = "{}";
        try {
            encrypted = encrypted.replaceAll("\\\\", "");
            DESKeySpec keySpec = new DESKeySpec("".getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec param = new IvParameterSpec(DES_IV);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, param);
            byte[] bytes = cipher.doFinal(Base64.decode(encrypted.getBytes("utf-8"), Base64.NO_WRAP));
            result = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Built fresh from the current server environment on each call, unlike the unicomApi field,
     * which is fixed when applyConfig runs.
     */
    public static String getPassportUrl() {
        return AgreementUrls.buildUrl("passport-unicom.html");
    }

    public String getCmApi() {
        return cmApi;
    }

    public String getDefaultAppId() {
        return defaultAppId;
    }

    public String getDefaultSecret() {
        return defaultSecret;
    }

    public String getTianyiApi() {
        return tianyiApi;
    }

    public String getTianyiAppId() {
        return tianyiAppId;
    }

    public String getTianyiSecret() {
        return tianyiSecret;
    }

    public String getUnicomSecret() {
        return unicomSecret;
    }

    public String getUnicomPublicKey() {
        return unicomPublicKey;
    }

    /**
     * The status argument is unused. Only the JSON content goes through the chained validator.
     */
    @Override
    public boolean isSuccess(int status, JSONObject content) {
        return new JsonValidator()
                .addEquals(100, "code")
                .addNotEmpty("result")
                .check(content);
    }

    public boolean hasNewerCheck(String minor) {
        return newerCheckMinors.contains(minor);
    }

    /**
     * The mnc argument must be a key of carrierKeys, such as "telecom". Operator codes find
     * nothing there and give "". The method also returns "" when no config is loaded, when the
     * carrier's array is missing or empty, or when newUser is true and the chosen SDK type is in
     * newerCheckMinors.
     */
    public String resolveMinor(boolean newUser, String mnc) {
        if (null == providers) {
            return "";
        }
        final String major = CarrierType.carrierKeys.get(mnc);
        if (null == major || null == providers) {
            return "";
        }
        // Stored before the array checks, so hasNextMinor follows this carrier even when the
        // method returns "".
        this.major = major;
        // PROVIDER_MAP is keyed by carrier name, and each inner map is keyed by provider key. Its
        // values are the names that CarrierType.createProvider accepts.
        final MinorMap minorTypes = PROVIDER_MAP.get(mnc);
        final JSONArray jArray = providers.optJSONArray(major);
        Logger2.logDebugFormatted("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s",
                newUser, mnc, this.major, minorTypes, newerCheckMinors);
        // 新设备，禁用特殊SDK登录
        if (null != minorTypes && null != jArray && jArray.length() > 0) {

            // Example: mnc "telecom" gives major "tianyi". With providers
            // {"tianyi":["unicom","tianyi"]} and index 0, key is "unicom", and PROVIDER_MAP's
            // "telecom" row maps it to "CuTelecom". An index past the end makes optString return
            // its default key.
            String key = jArray.optString(index, "");
            Logger2.logDebugFormatted("=========== index:%s minor: %s, jArray: %s", index, key, jArray);

            final String minor = minorTypes.valueOr(key, "");

            // For a returning user the resolved SDK type is returned as is. For a new user it is
            // returned only if it is absent from newerCheckMinors; otherwise the method falls
            // through to "".
            if (!newUser || !newerCheckMinors.contains(minor)) {
                return minor;
            }

        }
        return "";
    }

    /**
     * True only when an element follows index in the array for the last resolved major. For
     * example, with length 2, index 0 gives true and index 1 gives false.
     */
    public boolean hasNextMinor() {
        boolean has = false;
        if (null != providers) {
            JSONArray jArray = providers.optJSONArray(major);
            if (null != jArray) {
                has = jArray.length() - 1 > index;
            }
        }
        return has;
    }

    /**
     * Does not check bounds. Call hasNextMinor first to know whether the advanced index still
     * falls inside the array.
     */
    public void nextMinor() {
        index++;
    }

    /**
     * Three independent sections are handled in order: credentials from "app", then the provider
     * lists from "provider", then the new-user check set from "newerCheck". A missing section is
     * skipped without affecting the others.
     */
    void applyConfig(JSONObject json) {
        final JSONObject app = json.optJSONObject("app");
        if (null != app) {
            final JSONObject tianyi = app.optJSONObject("tianyi");
            if (null != tianyi) {
                tianyiAppId = tianyi.optString("appId");
                tianyiSecret = tianyi.optString("secret");
            }
            final JSONObject unicom = app.optJSONObject("unicom");
            if (null != unicom) {
                unicomSecret = unicom.optString("secret");
                unicomPublicKey = unicom.optString("key");
            }
            final JSONObject cmcc = app.optJSONObject("");
            if (null != cmcc) {
                defaultAppId = cmcc.optString("appId");
                defaultSecret = cmcc.optString("secret");
            }
        }
        // The three passport URLs are rebuilt on every applyConfig from the server environment
        // stored at that moment.
        tianyiApi = AgreementUrls.buildUrl("passport-tianyi.html");
        unicomApi = AgreementUrls.buildUrl("passport-unicom.html");
        cmApi = AgreementUrls.buildUrl("passport-cmcc.html");

        // Assigned before the "provider" section is read, so a missing or malformed section still
        // marks the config as loaded. If an exception stops the loop, the arrays already put
        // remain.
        providers = new JSONObject();
        final JSONObject map = json.optJSONObject("provider");
        try {
            if (null != map) {
                final Iterator it = map.keys();
                while (it.hasNext()) {
                    String key = (String) it.next(); //eg: {"": [], "unicom":[""], "telecom":[""]}
                    JSONArray value = map.optJSONArray(key); //eg: ["", "tianyi"]
                    if (null != value) {
                        final JSONArray array = new JSONArray();
                        for (int i = 0; i < value.length(); i++) {
                            // Keys outside the three recognized values are dropped and the rest
                            // keep their order. For example, ["x","tianyi"] becomes ["tianyi"].
                            String provider = value.getString(i);
                            // keep only known providers
                            if (provider.equals("")
                                    || provider.equals("tianyi")
                                    || provider.equals("unicom")) {
                                array.put(provider);
                            }
                        }
                        providers.put(key, array);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each entry has the form "minor-major". The major half is matched against carrierKeys
        // values, the first matching carrier name picks the PROVIDER_MAP row, and the minor half
        // picks the column. For example, "unicom-tianyi" leads to row "telecom" and adds
        // "CuTelecom". Entries that do not split into exactly two parts are ignored.
        JSONArray newerCheckArray = json.optJSONArray("newerCheck");
        if (null != newerCheckArray) {
            for (int i = 0; i < newerCheckArray.length(); i++) {
                // format: minor-major
                String[] value = newerCheckArray.optString(i).split("-");
                if (value.length == 2) {
                    String minor = value[0];
                    String major = value[1];

                    for (Map.Entry<String, String> entry : CarrierType.carrierKeys.entrySet()) {
                        if (entry.getValue().equals(major)) { // find major value
                            MinorMap minorSdk = PROVIDER_MAP.get(entry.getKey());// find minor value
                            if (null != minorSdk) {
                                String minorValue = minorSdk.get(minor);
                                if (minorValue != null) {
                                    newerCheckMinors.add(minorValue);
                                }
                                // The loop breaks once a row is found. When several carriers share
                                // a key value, only the first in carrierKeys' iteration order
                                // contributes.
                                break;
                            }

                        }
                    }

                }
            }
        }
    }

    public void resetIndex() {
        index = 0;
    }

    /**
     * A decryption failure yields "{}", which still loads an empty config. Only JSON that fails to
     * parse after decryption is caught here, and it leaves providers null.
     */
    @Override
    public void parse(JSONObject data) {
        try {
            final String clientConfig = decrypt(data.optString("config"));
            Logger2.logDebugFormatted("", clientConfig);
            applyConfig(new JSONObject(clientConfig));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean isLoaded() {
        return providers != null;
    }

    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + tianyiAppId + '\'' +
                ", ctSecret='" + tianyiSecret + '\'' +
                ", ctApi='" + tianyiApi + '\'' +
                ", cuKey='" + unicomSecret + '\'' +
                ", cuPublicKey='" + unicomPublicKey + '\'' +
                ", cuApi='" + unicomApi + "" + defaultAppId + '\'' +
                ", cmKey='" + defaultSecret + '\'' +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }

    /**
     * Overrides with to return MinorMap itself, so the chained with calls in PROVIDER_MAP keep the
     * subtype the outer map expects.
     */
    private static final class MinorMap extends ParamMap<String, String> {
        @Override
        public MinorMap with(final String from, final String to) {
            super.with(from, to);
            return this;
        }
    }
}
