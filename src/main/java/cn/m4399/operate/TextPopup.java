/*
 * Holds the texts, labels, hints, links and buttons of a popup and fills them from one JSON
 * object. parse reads each field with opt accessors, so a missing key leaves an empty string, 0 or
 * false instead of throwing. Nested sections go to Item.parse and ForumInfo.parse, and the nested
 * objects are created up front so parse can fill them in place.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/** The real-name form's popup (pop_config type 3): its texts, hints, links and buttons. */
public class TextPopup {
    public String id;
    public boolean onlyFirst;
    public Avatar avatar = new Avatar();
    public Item bindItem = new Item();
    public Item defaultItem = new Item();
    public String title;
    public String warnText;
    public int warnType;
    public String nameLabel;
    public String identifyLabel;
    public String nameHint;
    public String identifyHint;
    public String tip;
    public Foreign foreign = new Foreign();
    public ForumInfo link = new ForumInfo();
    public Item commit = new Item();
    public Item destroy = new Item();
    /**
     * Stays 0.6 unless the JSON gives a non-empty transparency.
     */
    public float dimAmount = 0.6f;

    public static class Avatar {
        public String url;
    }

    public static class Item {
        public boolean visible;
        public String text;

        void parse(JSONObject json) {
            // A missing section leaves visible false and text null.
            if (json != null) {
                visible = json.optInt("show") == 1;
                text = json.optString("text");
            }
        }
    }

    public static class Foreign {
        public String label;
        public String urlFormat;
    }

    public void parse(JSONObject json) {
        id = json.optString("id");
        onlyFirst = json.optInt("only_first") == 1;
        JSONObject close = json.optJSONObject("avatar");
        // A missing avatar object gives an empty url, not null.
        avatar.url = close == null ? "" : close.optString("url");
        bindItem.parse(json.optJSONObject("bind_account"));
        defaultItem.parse(json.optJSONObject("default_account"));
        title = json.optString("title");
        warnText = json.optString("warn_text");
        warnType = json.optInt("warn_type");
        nameLabel = json.optString("name_label");
        identifyLabel = json.optString("identify_label");
        nameHint = json.optString("name_hint");
        identifyHint = json.optString("identify_hint");
        tip = json.optString("tip");
        JSONObject foreignJson = json.optJSONObject("foreign");
        // Without a foreign object, label and urlFormat stay null.
        if (foreignJson != null) {
            foreign.label = foreignJson.optString("label");
            foreign.urlFormat = foreignJson.optString("url");
        }
        link.parse(json.optJSONObject("link"));
        commit.parse(json.optJSONObject("commit"));
        destroy.parse(json.optJSONObject("destroy"));
        String transparency = json.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            // Float.parseFloat turns "0.5" into 0.5 but throws NumberFormatException on text that
            // is not a number, after the earlier fields are already set.
            dimAmount = Float.parseFloat(transparency);
        }
    }
}
