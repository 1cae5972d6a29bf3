/*
 * Holds forum link data read from JSON. parse leaves every field untouched when given null, and
 * missing keys give "" for the strings and 0 for the ids.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ForumInfo {
    public String url;
    public String name;
    public int forumsId;
    public int topicId;

    public void parse(JSONObject bbsInfo) {
        if (bbsInfo == null) {
            return;
        }

        url = bbsInfo.optString("url");
        name = bbsInfo.optString("name", "");
        forumsId = bbsInfo.optInt("forums_id");
        topicId = bbsInfo.optInt("tid", 0);
    }
}
