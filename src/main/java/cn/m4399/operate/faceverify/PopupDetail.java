/*
 * Holds a popup's title, text, only-first flag and two buttons, read from the same keys
 * FaceVerifyData uses.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupDetail {
    public boolean onlyFirst;
    public String title;
    public String content;
    public PopupAction firstButton = new PopupAction();
    public PopupAction secondButton = new PopupAction();

    public void parseJson(JSONObject json) {
        if (json == null) return;

        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        // With no buttons array, or fewer than two entries, the unfilled action keeps null fields,
        // which the narrative dialog passes on as button labels.
        final JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            if (array.length() > 0) {
                firstButton.parseJson(array.optJSONObject(0));
            }
            if (array.length() > 1) {
                secondButton.parseJson(array.optJSONObject(1));
            }
        }
    }
}
