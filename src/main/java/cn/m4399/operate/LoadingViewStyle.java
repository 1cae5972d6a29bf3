/*
 * Reads layout attributes for one loading view and keeps the drawable to use as its icon, using a
 * default drawable when no source is given.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.ResUtils;

class LoadingViewStyle extends XmlAttrParser {
    int loadingIcon;

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("src".equals(name)) {
            loadingIcon = resId;
        }
        // This runs after every attribute, so if "src" never appears or resolves to 0, the icon
        // becomes the default drawable.
        if (loadingIcon == 0) {
            loadingIcon = ResUtils.getDrawableId(
                    "ct_account_login_loading_icon");
        }
    }

    @Override
    boolean acceptsAttribute(int id) {
        // Only the view whose id resolves from "ct_account_login_loading" is parsed.
        return ResUtils.getIdRes("ct_account_login_loading") == id;
    }
}
