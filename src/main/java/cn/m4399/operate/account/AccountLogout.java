/*
 * Tears down the signed-in session. For a valid user it first sends an oauth-out POST, then clears
 * cached game info, remembered accounts (via AccountHelper) and the stored cloud_ext value.
 * clearUserSession is shared with LoginManager, which calls it when a login attempt ends without a
 * valid user. logoutAll additionally resets login status and anti-addiction state, tells the
 * status listener, and shows the logout notice on the top activity.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.Map;

class AccountLogout {

    /**
     * Clears the session, including remembered accounts, then reports onLogout with false as the
     * initiative flag.
     */
    static void logout() {
        AccountLogout.clearUserSession(SdkProvider.getInstance().getUser(), true);
        SdkHolder.getInstance().getListener().onLogout(false);
    }

    /**
     * Posts device params for this user's uid plus the session state with sendAndForget, so no
     * response or error is handled.
     */
    private static void reportOauthOut(UserModel user) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParamsForUid(user.uid);
        params.put("state", user.state);
        RequestBuilder.post()
                .setUrl("https://api.example/openapiv2/oauth-out.html")
                .addBodyParams(params)
                .sendAndForget();
    }

    /**
     * Reports the logout of a valid user and clears the cached game info and cloud_ext.
     */
    static void clearUserSession(UserModel user, boolean clearAllRemember) {
        // Only a valid user has a session to report; the cache clearing below runs for invalid
        // users too.
        if (user.isValid()) {
            reportOauthOut(user);
        }

        if (SdkProvider.getInstance().getGameInfo() != null) {
            SdkProvider.getInstance().getGameInfo().clearCache();
        }
        // Passing false keeps remembered accounts, which LoginManager does when a login returns an
        // invalid user.
        if (clearAllRemember) {
            AccountHelper.logout();
        }
        // A blank cloud_ext makes the next fetchAuthorization leave out the cloud_ext parameter,
        // because it skips empty values.
        PrefUtil.putString("key_cloud_ext", "");
    }

    /**
     * Unlike clearUserSession, this sends device params without the uid and clears remembered
     * accounts even when the user is invalid.
     */
    static void logoutAll(boolean initiative) {
        UserModel user = SdkProvider.getInstance().getUser();
        if (user.isValid()) {
            if (SdkProvider.getInstance().getGameInfo() != null) {
                SdkProvider.getInstance().getGameInfo().clearCache();
            }
            Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
            params.put("state", user.state);
            RequestBuilder.post()
                    .setUrl("https://api.example/openapiv2/oauth-out.html")
                    .addBodyParams(params)
                    .sendAndForget();
        }
        AccountHelper.logout();
        LoginStatus.update(false, new StatusInfo());
        SdkProvider.getInstance().getAntiAddictionManager().reset();
        SdkHolder.StatusListener listener = SdkHolder.getInstance().getListener();
        // The listener is null-checked before it is told who started the logout.
        if (null != listener) {
            listener.onLogout(initiative);
        }
        LogoutNotifier.notifyLogout(SdkProvider.getInstance().getTopActivity());
    }
}
