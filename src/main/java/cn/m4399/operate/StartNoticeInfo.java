/*
 * Fills a start notice from JSON after the parent's own parsing: flags, texts, an optional forum
 * link, pre-start countdown values, a transparency and an optional close button. Missing keys give
 * empty strings, zero or false through the opt getters, and an absent link leaves the field as it
 * was.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class StartNoticeInfo extends JsonModel {

    public String id;
    public String tips;
    public boolean must;
    public boolean doLogout;
    public NamedFunc closeButton;
    public String content;
    public ForumInfo link;
    public boolean onlyFirst;

    public long beforeStart;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStartCountdown;

    public float transparency = 0.6f;

    @Override
    void parse(JSONObject json) {
        super.parse(json);

        // Each flag is true only for the integer 1, so 0, 2 or a missing key give false.
        onlyFirst = json.optInt("only_first") == 1;
        doLogout = json.optInt("do_logout") == 1;
        must = json.optInt("must") == 1;
        content = json.optString("content");
        tips = json.optString("tips");
        id = json.optString("id");

        JSONObject forum = json.optJSONObject("link");
        if (forum != null) {
            link = new ForumInfo();
            link.parse(forum);
        }

        beforeStart = json.optLong("before_start");
        beforeStartFormat = json.optString("before_start_format");
        beforeStartTitle = json.optString("before_start_title");
        beforeStartCountdownTitle = json.optString("before_start_countdown_title");
        beforeStartCountdownFormat = json.optString("before_start_countdown_format");
        beforeStartCountdown = json.optLong("before_start_countdown");
        beforeStartText = json.optString("before_start_text");

        String cTransparency = json.optString("transparency");
        // Keeps the 0.6 default when the string is empty or missing; a non-numeric string throws
        // NumberFormatException out of parse.
        if (!TextUtils.isEmpty(cTransparency)) {
            transparency = Float.parseFloat(cTransparency);
        }

        JSONObject close = json.optJSONObject("close_button");
        // A close button is built only when close_button exists and its show value is true;
        // otherwise closeButton keeps its earlier value, and because this is the last step the
        // early return skips nothing else.
        if (close == null || !close.optBoolean("show")) {
            return;
        }
        closeButton = new NamedFunc();
        closeButton.parse(close);
    }
}
