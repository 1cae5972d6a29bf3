/*
 * Holds a popup with one button and a close action, parsed from JSON.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public PopupAction button;
    public PopupAction closeButton;

    /**
     * json must be non-null. Both actions are replaced with new objects on each call, so a reparse
     * without close_btn or buttons drops earlier values.
     */
    public void parseJson(final JSONObject json) {
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        closeButton = new PopupAction();
        final JSONObject close = json.optJSONObject("close_btn");
        if (close != null) {
            closeButton.parseJson(close);
        }
        final JSONArray array = json.optJSONArray("buttons");
        button = new PopupAction();
        if (array != null && array.length() > 0) {
            button.parseJson(array.optJSONObject(0));
        }
    }
}
