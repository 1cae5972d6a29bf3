/*
 * Builder-style login page settings: layout and string resource ids, the auto-check default, and
 * the privacy items and text. Setters return this for chaining. getPrivacyText fills in a default
 * text the first time it is read without one.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.util.ResUtils;

public class LoginConfig extends BaseConfig {
    /**
     * Resource ids are looked up through ResUtils when the object is built.
     */
    private int defaultAppNameRes = ResUtils.getStringId("ct_account_default_app_name");
    private int orientation;
    private int dialogRes;
    private int webRes;
    private int authActivityRes = ResUtils.getLayoutId("ct_account_auth_activity");
    private PrivacyItem[] privacyItems;
    private PrivacyGroup privacyText;
    private String appName;
    private int themeRes;
    /**
     * Stays false unless setAutoCheck(true) is called.
     */
    private boolean autoCheck = false;

    private int pageRes;
    private int privacyDialogRes = ResUtils.getLayoutId("ct_account_privacy_dialog");
    private int privacyWebviewRes = ResUtils.getLayoutId("ct_account_privacy_webview_activity");

    public LoginConfig setPrivacyText(PrivacyGroup privacyGroup) {
        privacyText = privacyGroup;
        return this;
    }

    public LoginConfig setAutoCheck(boolean check) {
        autoCheck = check;
        return this;
    }

    /**
     * Keeps the varargs array as given; calling with no items stores an empty array, which
     * isPrivacyItemsEmpty treats the same as null.
     */
    public LoginConfig setPrivacyItems(PrivacyItem... items) {
        privacyItems = items;
        return this;
    }

    public int getThemeRes() {
        return themeRes;
    }

    public int getOrientation() {
        return orientation;
    }

    public PrivacyItem[] getPrivacyItems() {
        return privacyItems;
    }

    public int getDialogRes() {
        return dialogRes;
    }

    public int getPageRes() {
        return pageRes;
    }

    public int getWebRes() {
        return webRes;
    }

    public int getAuthActivityRes() {
        return authActivityRes;
    }

    public boolean isPrivacyItemsEmpty() {
        return null == privacyItems || privacyItems.length <= 0;
    }

    public boolean isAutoCheck() {
        return autoCheck;
    }

    public int getPrivacyDialogRes() {
        return privacyDialogRes;
    }

    public int getPrivacyWebviewRes() {
        return privacyWebviewRes;
    }

    /**
     * Builds the default once and caches it. The default holds an operator entry and an entry
     * named after appName, or after the default app name resource when appName is empty, placed in
     * the privacy link format.
     */
    public PrivacyGroup getPrivacyText() {
        if (null == privacyText) {
            String app = TextUtils.isEmpty(appName) ? ResUtils.getString(defaultAppNameRes) : appName;
            PrivacyGroup.PrivacyEntry[] entries = {
                    new PrivacyGroup.OperatorPrivacyEntry(0),
                    new PrivacyGroup.PrivacyEntry(app, 0),
            };
            privacyText = new PrivacyGroup(ResUtils.getStringId("ct_account_fmt_link_privacy_activity"), entries);
        }

        return privacyText;
    }

    /**
     * Extra privacy line: a text resource and the listener run when it is clicked.
     */
    public static final class PrivacyItem {
        public final int textRes;
        public final View.OnClickListener clickListener;

        public PrivacyItem(int textRes, View.OnClickListener listener) {
            this.textRes = textRes;
            this.clickListener = listener;
        }
    }

}
