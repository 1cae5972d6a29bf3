package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Base of the popup models: the first of "buttons" is the cancel button, the second the confirm one; names may hold links. */
public class JsonModel {
    private String cancelText;
    private String confirmText;

    void parse(JSONObject json) {
        JSONArray buttons = json.optJSONArray("buttons");
        cancelText = buttonName(buttons, 0);
        confirmText = buttonName(buttons, 1);
    }

    private static String buttonName(JSONArray buttons, int index) {
        JSONObject button = buttons == null ? null : buttons.optJSONObject(index);
        return button == null ? "" : button.optString("name");
    }

    public CharSequence getCancelText() {
        return TextUtils.isEmpty(cancelText) ? "" : Html.fromHtml(cancelText);
    }

    public CharSequence getConfirmText() {
        return TextUtils.isEmpty(confirmText) ? "" : Html.fromHtml(confirmText);
    }
}
