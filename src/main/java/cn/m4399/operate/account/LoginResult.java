/*
 * Turns a login response into the state a caller needs to continue: a logged-in user, a
 * verification step, a sync prompt, or fallback login URLs. isSuccess runs first; it stores the
 * code and message and passes the JSON to LoginBindPhone. parse then switches on that stored code
 * to decide which fields to fill, so it must not run before isSuccess. needsVerify and isLoggedIn
 * read the same code afterwards.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import cn.m4399.operate.ActionHandler;
import cn.m4399.operate.account.verify.VerifyInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.util.ResUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Presents the login model.
 */
public class LoginResult implements ResponseParser, Serializable {
    /**
     * Drives every branch below. optInt leaves it 0 when the key is missing, and 0 matches no
     * branch.
     */
    int code;
    String message;

    UserModel user;
    VerifyInfo verifyModel;
    SyncUiModel syncUiModel;
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    /**
     * These are exactly the codes for which parse builds a verifyModel.
     */
    public boolean needsVerify() {
        return code == 101 || code == 103 || code == 104;
    }

    /**
     * Codes 100 and 200 are also the ones for which parse reads the user from the top-level
     * object.
     */
    public boolean isLoggedIn() {
        return code == 200 || code == 100;
    }

    @Override
    public boolean isSuccess(int status, JSONObject jResult) {
        code = jResult.optInt("code");
        message = jResult.optString("message");

        LoginBindPhone.parseBindPhoneConfig(jResult);

        // Any code outside this list, for example 500, makes the response a failure, and parse's
        // branches never see it.
        return code == 200 || code == 100 || code == 101 || code == 102 || code == 10219
                || code == 103 || code == 104 || code == 607 || code == 608;
    }

    @Override
    public void parse(JSONObject jResult) {
        // These two calls get the whole response for every accepted code, before the code-specific
        // handling.
        SdkProvider.getInstance().getFabController().applyLoginResult(jResult);

        ActionHandler.applyRuntime(jResult);

        // user is non-null after every parse, even for 607/608, where it stays unfilled.
        user = new UserModel();
        switch (code) {
            case 100:
            case 200:
                user.parse(jResult);
                break;
            // For 101 the user comes from a nested "user" object, and the case then falls through,
            // so a 101 result carries both a user and a verifyModel.
            case 101:
                JSONObject jverifyUser = jResult.optJSONObject("user");
                if (jverifyUser != null) {
                    user.parse(jverifyUser);
                }
                // falls through
            case 103:
            case 104:
                verifyModel = new VerifyInfo();
                // The stored message is passed along so the verification model can show it.
                verifyModel.parse(jResult, message);
                break;
            case 102:
            case 10219:
                JSONObject juser = jResult.optJSONObject("user");
                if (juser != null) {
                    user.parse(juser);
                }

                // Created even when "config" is absent; its fields then stay null.
                syncUiModel = new SyncUiModel();
                JSONObject jconfig = jResult.optJSONObject("config");
                if (jconfig != null) {
                    syncUiModel.parseFrom(jconfig);
                }
                break;
            case 607:
            case 608:
                // optString gives "" for a missing key, so callers see empty strings rather than
                // null here.
                webMainUrl = jResult.optString("login_url");
                webBackupUrl = jResult.optString("login_url_backup");
                smsMainUrl = jResult.optString("login_url_phone");
                smsBackupUrl = jResult.optString("login_url_backup_phone");
                break;
        }
    }

    /**
     * Texts for a confirmation prompt. Every field defaults to "" except confirmText, which falls
     * back to a local resource.
     */
    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String confirmText;

        void parseFrom(JSONObject json) {
            title = json.optString("title", "");
            content = json.optString("content", "");
            account = json.optString("account", "");
            nickname = json.optString("nickname", "");

            JSONObject btnOk = json.optJSONObject("btn_ok");
            if (btnOk != null) {
                confirmText = btnOk.optString("name", "");
            }
            // Covers both a missing btn_ok object, where confirmText is still null, and an empty
            // name.
            if (TextUtils.isEmpty(confirmText)) {
                confirmText = ResUtils.getString(ResUtils.getStringId("m4399_action_confirm"));
            }
        }
    }


    @Override
    public String toString() {
        return "OauthModel{"
                + ", code=" + code
                + ", user=" + user
                + ", verifyModel=" + verifyModel
                + ", syncUiModel=" + syncUiModel
                + ", webMainUrl='" + webMainUrl + '\''
                + ", webBackupUrl='" + webBackupUrl + '\''
                + ", smsMainUrl='" + smsMainUrl + '\''
                + ", smsBackupUrl='" + smsBackupUrl + '\''
                + '}';
    }
}
