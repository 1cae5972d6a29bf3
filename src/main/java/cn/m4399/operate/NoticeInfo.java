/*
 * Notice data filled by fromJson: content and id directly, a link parsed into ForumInfo, an
 * optional final section with time and text, and only the first entry of the buttons array.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeInfo {
    public String content;

    public NamedFunc buttons;

    public ForumInfo link;

    public String id;

    public String text;

    /**
     * Stays -1 when the final section or its time is missing.
     */
    public long time = -1;

    void fromJson(JSONObject jsonObject) {
        content = jsonObject.optString("content");
        id = jsonObject.optString("id");
        JSONObject linkObject = jsonObject.optJSONObject("link");
        link = new ForumInfo();
        link.parse(linkObject);
        JSONObject finalObj = jsonObject.optJSONObject("final");
        if (finalObj != null) {
            time = finalObj.optLong("time", -1);
            text = finalObj.optString("text", "");
        }
        buttons = new NamedFunc();
        JSONArray buttonsArr = jsonObject.optJSONArray("buttons");
        if (buttonsArr != null) {
            buttons.parse(buttonsArr.optJSONObject(0));
        }
    }
}
