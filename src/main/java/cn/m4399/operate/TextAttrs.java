/*
 * Collects attributes of the view whose id is ct_account_login_text from XML attribute callbacks.
 * acceptsAttribute limits parsing to that id. Margins are read in dip (default 10), the text falls
 * back to the one-tap label string, the size is read in sp (default 16) and the colour defaults to
 * white. Other attribute names are ignored.
 */
package cn.m4399.operate;

import android.graphics.Color;

import cn.m4399.operate.util.ResUtils;

final class TextAttrs extends XmlAttrParser {

    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    @Override
    void onAttribute(String name, String value, int id) {
        if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(value, 10);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 10);
        } else if ("text".equals(name)) {
            text = parseString(value, ResUtils.getStringId("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 16);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, Color.WHITE);
        }
    }

    @Override
    public boolean acceptsAttribute(int resId) {
        return ResUtils.getIdRes("ct_account_login_text") == resId;
    }

    @Override
    public String toString() {
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor +
                '}';
    }
}
