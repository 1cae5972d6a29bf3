/*
 * Caches the result of a carrier pre-login so that later requests reuse it while it stays valid.
 * start stores the app id and secret from the client config, then fetchPreLogin either answers at
 * once from the cached status or asks CmUnionSdk for phone info, replacing the status and masked
 * number with what comes back. getStatus copies both into a PreLoginStatus, and reset drops them
 * so the next fetch queries again.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.account.carrier.ClientConfig;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

/**
 * China Mobile pre-login (the analogue of PreLoginManager and UnicomPreLoginHelper): keeps the last
 * CmPreLoginStatus and the masked number, reusing a still valid one.
 */
class PreLoginHelper {
    private CmPreLoginStatus status = new CmPreLoginStatus();
    private String maskedPhone = "";
    private String appId;
    private String appKey;

    PreLoginStatus getStatus() {
        return new PreLoginStatus(status.resultCode, status.operatorType, 0, maskedPhone);
    }

    void start(String service, ClientConfig config, final AccountInfo info) {
        appId = config.getDefaultAppId();
        appKey = config.getDefaultSecret();
        fetchPreLogin(new ResultCallback<CmPreLoginStatus>() {
            @Override
            public void onResult(Result<CmPreLoginStatus> result) {
                info.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    void fetchPreLogin(final ResultCallback<CmPreLoginStatus> callback) {
        if (status.isValid()) {
            callback.onResult(new Result<>(0, true, status.desc, status));
            return;
        }
        // Uses the app id and key stored by start, so start must have run before this query is
        // made.
        CmUnionSdk.getInstance(Support.getContext()).getPhoneInfo(appId, appKey, new UnionLoginCallback() {
            @Override
            public void onResult(int actionResult, JSONObject json) {
                status = CmPreLoginStatus.fromJson(json);
                // optString gives an empty string when the field is absent, the same value reset
                // leaves behind.
                maskedPhone = json.optString("securityphone");
                callback.onResult(new Result<>(status.resultCode, status.isValid(), status.desc, status));
            }
        });
    }

    void reset() {
        status = new CmPreLoginStatus();
        maskedPhone = "";
    }
}
