/*
 * Runs the quick-login flow and sends every outcome to LoginManager's handleLoginResult.
 * checkLoginSwitch asks the server whether the feature is switched on and, if it is,
 * checkQuickLoginSupport initialises AccountFacade and asks whether quick login is supported;
 * prefetchAuth runs the same support check after the login stats prefetch succeeds. showQuickLogin
 * then opens the AccountFacade login page that buildAuthPage builds. A returned token goes through
 * loginByToken and checkVerification, and when the server asks for a check, through the verify
 * dialog and refreshUserInfo, which loops back into checkVerification. Every step answers through
 * an asynchronous callback, so results are passed on rather than returned.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AccountFacade;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.Item;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.LoginStats;
import cn.m4399.operate.PrivacyGroup;
import cn.m4399.operate.LoginUser;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.account.verify.ParamsBuilder;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快速登录流程。
 */
class LoginVerifier {

    /**
     * Looked up on every call rather than cached, so each step reports to whatever instance
     * getInstance returns at that moment.
     */
    private LoginManager getAuthenticator() {
        return LoginManager.getInstance();
    }

    /**
     * Builds the login page config. The privacy text starts with the operator's title text and
     * gains one numbered placeholder per listed app. entries holds the operator entry at index 0
     * and each app's name and url entry after it. The two listeners go to the left and right extra
     * login views.
     */
    private LoginConfig buildAuthPage(View.OnClickListener l1, View.OnClickListener l2) {
        LoginStats info = AccountManager.getInstance().getLoginStats();
        JSONArray list = info.getAppList();
        int count = list.length();

        StringBuilder text = new StringBuilder(info.getTitleText());
        // Sized count + 1 because slot 0 is the operator entry, so app i goes in slot i + 1.
        PrivacyGroup.PrivacyEntry[] entries = new PrivacyGroup.PrivacyEntry[count + 1];
        entries[0] = new PrivacyGroup.OperatorPrivacyEntry(
                ResUtils.getColorId("m4399_ope_color_666666"));

        // The joining word is added only when at least one app is listed, so an empty list leaves
        // the title text unchanged.
        if (count > 0) {
            text.append(ResUtils.getString(ResUtils.getStringId("m4399_ope_quick_auth_and")));
        }

        JSONObject each;
        for (int i = 0; i < count; i++) {
            each = list.optJSONObject(i);
            if (each == null) {
                continue;
            }
            // With two apps the text gains 《%2$s》、《%3$s》. The placeholder number i + 2 is always
            // one more than the entry slot i + 1, and only the first placeholder has no separator.
            text.append((i == 0 ? "《%" : "、《%") + (i + 2) + "$s》");
            entries[i + 1] = new PrivacyGroup.UrlPrivacyEntry(each.optString("name"),
                    ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_666666")), each.optString("url"));

        }
        // Auto-check comes from the same LoginStats that supplied the app list.
        return new LoginConfig().setAutoCheck(info.isAutoCheck())
                .setPrivacyText(new PrivacyGroup(text.toString(), entries))
                .setPrivacyItems(new LoginConfig.PrivacyItem(ResUtils.getIdRes("m4399_ope_extra_login_left"), l1),
                        new LoginConfig.PrivacyItem(ResUtils.getIdRes("m4399_ope_extra_login_right"), l2));
    }

    /**
     * Reports the failed lookup under the refresh_token action with its code and message, then
     * passes the same failed result on, so the login caller still gets an answer.
     */
    private void refreshToken(final Activity act, Result<LoginResult> r) {
        new ErrorReporter().action("login.auth.refresh_token") // 获取账户信息出错。
                .activity(act).statusCode(r.getCode()).errorResponse(r.getMessage()).report();
        getAuthenticator().handleLoginResult(r);
    }

    /**
     * Ends the flow with the result unless the server asks for a verification. In that case the
     * verify dialog runs, and on success its captcha goes to refreshUserInfo with the same token
     * and uid. That answer comes back here, so verification repeats until a result no longer needs
     * it.
     */
    void checkVerification(final Activity act, Result<LoginResult> r,
                                   final String token, final String uid) {
        LoginResult result = r.getData();
        if (!result.needsVerify()) {
            // 获取用户信息结束。
            getAuthenticator().handleLoginResult(r);
            return;
        }

        // 进行账户可疑验证。
        new VerifyDialogFactory().showVerifyDialog(act, result.verifyModel, uid,
                new ResultCallback<ParamsBuilder>() {
                    @Override
                    public void onResult(Result<ParamsBuilder> r) {
                        if (r.isSuccess()) {
                            refreshUserInfo(act, token, uid, r.getData());
                        } else {
                            // 验证出错，禁用快速登录。
                            getAuthenticator().disableQuickLogin();
                            // The verify failure is rewrapped as a Result<LoginResult>, so
                            // handleLoginResult gets the same type as on every other path.
                            getAuthenticator().handleLoginResult(new Result<LoginResult>(r));
                        }
                    }
                });
    }

    /**
     * Runs after a successful quick login. It looks up the account behind the token and uid, with
     * an empty third argument, and sends success to checkVerification and failure to refreshToken.
     */
    private void loginByToken(final Activity act, final String token, final String uid) {
        // 本地免密登录，通过联网获取用户信息。
        // 取用户的 Token 和 UID 通过网络获取用户信息。
        SdkProvider.getInstance().refreshWithToken(token, uid, "",
                new ResultCallback<LoginResult>() {
                    @Override
                    public void onResult(Result<LoginResult> r) {
                        if (r.isSuccess()) {
                            checkVerification(act, r, token, uid);
                        } else {
                            refreshToken(act, r);
                        }
                    }
                });
    }

    /**
     * Posts the device params for the uid, plus the captcha from the verify dialog and the token
     * as refresh_token. The reply is handled exactly like the first token lookup.
     */
    private void refreshUserInfo(final Activity act, final String token, final String uid,
                                 ParamsBuilder paramsBuilder) {
        // 刷新用户信息。
        ParamMap<String, String> params = SdkProvider.getInstance()
                .getDeviceParamsForUid(uid)
                .with("captcha", paramsBuilder.toJson())
                .with("refresh_token", token);
        RequestBuilder.post()
                .setUrl("https://sdk-api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .sendAs(LoginResult.class, new ResultCallback<LoginResult>() {
                    @Override
                    public void onResult(Result<LoginResult> rs) {
                        if (rs.isSuccess()) {
                            checkVerification(act, rs, token, uid);
                        } else {
                            refreshToken(act, rs);
                        }
                    }
                });
    }

    /**
     * Two chained steps. verifyAccount initialises the quick-login component, and bindAccount is
     * called only inside its completion, so the support query never runs before initialisation
     * ends. The init code is only logged.
     */
    private void checkQuickLoginSupport(final ResultCallback<Void> result) {
        // 检查快速登录功能是否支持。
        Context ctx = Support.getContext();
        ConfigBuilder configBuilder = new ConfigBuilder().setEnabled(false).setContext(ctx);
        LoginOptions loginOptions = new LoginOptions()
                .setAppInfo(SdkProvider.getInstance().getConfig().sdkConfig.sdkInfo);

        // 初始化快速登录插件。
        AccountFacade.verifyAccount(configBuilder, loginOptions, new AccountInfo() {
            @Override
            public void onResult(long code, String message) {
                Logger2.logDebugFormatted("QuickLogin init: %s, %s", code, message);
                // 查询是否支持快速登录。
                AccountFacade.bindAccount(new AccountInfo() {
                    @Override
                    public void onResult(long code, String message) {
                        Logger2.logDebug("QuickLogin canSupport?:" + code);
                        // Code 0 means supported. The long code is narrowed to int and kept with
                        // the message, so callers can read any other code as the reason.
                        result.onResult(new Result<Void>((int) code, code == 0, message));
                    }
                });
            }
        });
    }

    void showQuickLogin(final Activity activity, View.OnClickListener leftClickListener,
                        View.OnClickListener rightClickListener) {
        AccountFacade.login(activity, new LoginCallback() {
            @Override
            public void onLoginFinished(long code, final String message, LoginUser userInfo) {
                // A success stores the login type before the token lookup starts, so the type is
                // saved even if later steps fail.
                if (code == 0) {
                    // 快速登录成功。
                    PrefUtil.putString("key_login_type", "quick");
                    loginByToken(activity, userInfo.getToken(), userInfo.getUid());
                } else {
                    // Only code 102 also disables quick login; every failure then ends the flow.
                    if (code == 102) {
                        // 禁用快速登录。
                        getAuthenticator().disableQuickLogin();
                    }
                    // Failure codes collapse to two values: 80200 becomes 1 and every other
                    // non-zero code becomes 22. The facade's message is kept.
                    int newCode = code == 80200 ? 1 : 22;
                    // 失败。
                    getAuthenticator().handleLoginResult(
                            new Result<LoginResult>(newCode, false, message));
                }
            }
        }, new ItemsCallback() {
            @Override
            public void onResult(final String title, final List<Item> accounts) {
                // 选择免密账户。
                Dialog dialog = new AccountChoiceDialog(
                        activity, title, accounts);
                // Picking an account dismisses the dialog, which does not fire this listener. Only
                // a cancel, from the close button or back, reports code 18 with the user-cancelled
                // string resource.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // 取消选择。
                        getAuthenticator().handleLoginResult(
                                new Result<LoginResult>(18, false,
                                        ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
                    }
                });
                dialog.show();
            }
        }, buildAuthPage(leftClickListener, rightClickListener));
    }

    /**
     * Asks the label-index endpoint for the sdk_third_login_swith flag, sending the device params
     * plus the current user's state.
     */
    void checkLoginSwitch(final ResultCallback<Void> result) {
        // 获取是否免密登陆开关。
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_third_login_swith");
        RequestBuilder.post()
                .setUrl("https://sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> r) {
                        // Quick login counts as switched on only when the request succeeded and
                        // func_switch is exactly 1. A missing field reads as 0.
                        boolean canLogin = false;
                        if (r.isSuccess()) {
                            JSONObject data = r.getData().getJson();
                            canLogin = data.optInt("func_switch") == 1;
                        }
                        if (canLogin) {
                            checkQuickLoginSupport(result);
                        } else {
                            // A code 200 reply with the switch off is reported as code 188 with
                            // the server message. Any other failure becomes the shared FAILURE
                            // result.
                            if (r.getCode() == 200) {
                                result.onResult(new Result<Void>(188, false, r.getMessage()));
                            } else {
                                result.onResult(Result.FAILURE);
                            }
                        }
                    }
                });
    }

    /**
     * Prefetches with the given timeout. A failed prefetch is passed straight through. A
     * successful one also runs the support check, and its outcome is merged with the prefetch data
     * into one result.
     */
    void prefetchAuth(final ResultCallback<LoginStats.PrefetchResult> result, int timeout) {
        AccountManager.getInstance().getLoginStats().prefetch(new ResultCallback<LoginStats.PrefetchResult>() {
            @Override
            public void onResult(final Result<LoginStats.PrefetchResult> pr) {
                if (pr.isSuccess()) {
                    checkQuickLoginSupport(new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> r) {
                            result.onResult(new Result<>(r, pr.getData()));
                        }
                    });
                } else {
                    result.onResult(pr);
                }
            }
        }, timeout);
    }
}
