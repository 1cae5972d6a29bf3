/*
 * Parsed popup response. isSuccess requires code 200 and a non-empty "result", and parse reads the
 * content, popup id, "last" and an optional transparency.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

public class PopupInfo implements ResponseParser {
    public String content;
    // 弹窗 id
    public String popupId;
    public int last;
    // 透明度
    public float transparency = 0.6f;


    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JsonValidator()
                .addEquals(200, "code")
                .addNotEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject result) {
        content = result.optString("content");
        popupId = result.optString("popup_id", "");
        last = result.optInt("last");

        // Transparency arrives as a string. Empty keeps the default, and a non-numeric value makes
        // parseFloat throw NumberFormatException out of parse.
        String trans = result.optString("transparency");
        if (!TextUtils.isEmpty(trans)) {
            transparency = Float.parseFloat(trans);
        }
    }
}
