/*
 * Runs the two-step startup fetch: loadEnvConfig requests the environment list, lets AdSdkConfig
 * apply the first entry it accepts, then calls loadConfig, which requests the ad configuration and
 * hands its "data" object to AdDataCache.parseData. The callback receives onFailed when the
 * environment request errors, when the configuration request errors or returns malformed JSON, or
 * when the response code is not 10000. onSuccess only follows a completed parse. Both URLs are
 * built once when the class loads, so they use the EnvConfig environment current at that moment.
 */
package com.elvatix.adunion.h.config;

import com.elvatix.adunion.config.AdSdkConfig;
import com.elvatix.adunion.listener.InitCallback;

import lib.common.kit.net.HttpClient;
import lib.common.kit.net.RequestCallback;
import lib.common.kit.net.error.RequestError;
import lib.common.kit.util.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigLoader {

    private static final String competitiveUrl = EnvConfig.buildUrl("service/sdk/config/competitive?app_id=%s&pkg=%s&env=%s&ver=%s");

    private static final String envUrl = EnvConfig.buildUrl("service/sdk/config/env");

    public static void loadEnvConfig(final String appId, final InitCallback initCallback) {
        // A one-element array because locals captured by the anonymous callback must be
        // effectively final; it indexes the environment entry being tried.
        final int[] count = {0};
        HttpClient.getInstance().get(envUrl, new RequestCallback<String>() {
            @Override
            public void onSuccess(String str) {
                try {
                    JSONObject json = new JSONObject(str);
                    JSONArray dataArray = json.optJSONArray("data");
                    if (dataArray != null) {
                        // Entries are tried in response order and the loop stops at the first one
                        // applyConfigFile accepts; if it accepts none, loading still continues.
                        while (count[0] < dataArray.length()) {
                            String env;
                            JSONObject job = dataArray.optJSONObject(count[0]);
                            env = job.optString("env");
                            String condition = job.optString("condition");
                            Log2.debug("initEnvConfig condition = " + condition + ",env = " + env);
                            if (AdSdkConfig.applyConfigFile(condition, env)) {
                                Log2.debug("initEnvConfig current condition = " + condition + ",env = " + env);
                                break;
                            }
                            count[0] = count[0] + 1;
                        }
                    }
                    // The ad configuration is requested whether or not an environment matched, and
                    // also when the environment response is not valid JSON, so only an error from
                    // the environment request stops startup here.
                    loadConfig(appId, initCallback);
                }catch (JSONException e){
                    loadConfig(appId, initCallback);
                }

            }

            @Override
            public void onError(RequestError error) {
                String str = "";
                if (error != null) {
                    str = error.getMessage();
                }
                Log2.debug("initEnvConfig onError = " + str);
                // Callers may pass a null callback; every notification in this class is
                // null-checked.
                if (initCallback != null) {
                    initCallback.onFailed(str);
                }
            }

        });
    }

    public static void loadConfig(String appId, final InitCallback initCallback) {
        // Fills the four %s of competitiveUrl in order: app id, package name, configuration
        // version into env, SDK version into ver.
        String url = String.format(competitiveUrl, new Object[]{appId, AdSdkConfig.getPackageName(), AdSdkConfig.getConfigVersion(), AdSdkConfig.getSdkVersion()});
        HttpClient.getInstance().get(url, new RequestCallback<String>() {
            @Override
            public void onError(RequestError error) {
                if (initCallback != null) {
                    initCallback.onFailed(error.getMessage());
                }
            }

            @Override
            public void onSuccess(String str) {
                Log2.debug("initConfig current thread = ", Thread.currentThread().getName());
                Log2.debug("initConfig response = ", str);
                try {
                    JSONObject json = new JSONObject(str);
                    int code = json.optInt("code");
                    String message = json.optString("message");
                    JSONObject data = json.optJSONObject("data");
                    // 10000 is the only success code; for any other code the response's message
                    // field is forwarded to onFailed.
                    if (code != 10000) {
                        if (initCallback != null) {
                            initCallback.onFailed(message);
                        }
                    } else {
                        // Parsing completes before onSuccess, so a callback can use the
                        // AdUnionFacade getters right away.
                        AdDataCache.parseData(data);
                        Log2.debug("Ad Union init success callback.");
                        if (initCallback != null) {
                            initCallback.onSuccess();
                        }
                    }
                } catch (JSONException e) {
                    if (initCallback != null) {
                        initCallback.onFailed("SDK init failed");
                    }
                }
            }
        });
    }
}
