package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.carrier.AccountManager;

/**
 * The core APIs for accounts to login apps.
 */
public class AccountFacade {

    /**
     * To login app with the specified account.
     *
     * @param activity The Activity for starting UI.
     * @param callback For login result
     * @param items    For the action buttons and iconic views of LoginView.
     * @param config   The login configuration.
     */
    public static void login(Activity activity, LoginCallback callback, ItemsCallback items, LoginConfig config) {
        // Hands every argument unchanged to the AccountManager singleton. Nothing is checked here.
        AccountManager.getInstance().loginWithActivity(activity, callback, items, config);
    }

    /**
     * To bind a new account in the login session.
     *
     * @param accountInfo Account info with filled custom fields in
     */
    public static void bindAccount(AccountInfo accountInfo) {
        AccountManager.getInstance().login(accountInfo);
    }

    /**
     * Passes the config builder, options and account straight to AccountManager.init.
     */
    public static void verifyAccount(ConfigBuilder configBuilder, LoginOptions loginOptions, AccountInfo accountInfo) {
        AccountManager.getInstance().init(configBuilder, loginOptions, accountInfo);
    }
}
