/*
 * Collects layout values for the account login button from XML attributes, accepting only the view
 * whose id matches ct_account_login_btn.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.ResUtils;

/**
 * 账号登录按钮样式
 */
class AuthLoginButtonStyle extends XmlAttrParser {
    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String background;

    @Override
    void onAttribute(String name, String val, int id) {
        if ("layout_height".equals(name)) {
            height = XmlAttrParser.parseDip(val, 42);
        } else if ("background".equals(name)) {
            background = XmlAttrParser.resourceName(id, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            int len = XmlAttrParser.parseDip(val,
                    ResUtils.getDimenPixelSize(ResUtils.getDimenId("ct_margin_top_app_logo")));
            // A quarter of screenHeightDp plus the parsed margin plus 48; with screenHeightDp 640
            // and a parsed 30 this gives 160 + 30 + 48 = 238.
            marginTop = (screenHeightDp >> 2) + len + 48;
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(val, 20);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(val, 20);
        }

        // Default top margin when "layout_marginTop" isn't given
        if (marginTop == 0) {
            marginTop = (screenHeightDp >> 2) + 84;
        }
    }

    @Override
    public boolean acceptsAttribute(int id) {
        return ResUtils.getIdRes("ct_account_login_btn") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }
}
