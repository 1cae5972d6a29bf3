/*
 * Holds game-box theme texts, links and dialog settings, all read from one JSON object by parse.
 * Top-level strings and the two dialog configs are always reassigned. The tips and mini_versions
 * groups are read only when those objects exist.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeConfig {
    public String gameBoxLogin;
    public String gameBoxSwitch;

    /**
     * the apk address can download
     */
    String apkDownloadUrl;
    String logo;
    String card;
    String gameForumMsg;
    String giftBagMsg;
    String userRaidersMsg;
    String websiteMsg;
    String emptyDescription;
    String downMsgAsk;
    String couponTip;
    String quitTitle;
    String qa;
    String defaultVersion;
    String welfareVersion;
    String chatVersion;
    DialogConfig downloadDialog;
    DialogConfig upgradeDialog;

    /**
     * optString yields "" for a missing key, so each field read here ends up as an empty string
     * rather than null.
     */
    void parse(JSONObject jo) {
        apkDownloadUrl = jo.optString("apk_download_url");

        logo = jo.optString("logo");
        card = jo.optString("card");

        JSONObject tips = jo.optJSONObject("tips");
        // Without a tips object these fields keep their previous values, which are null on a fresh
        // instance.
        if (tips != null) {
            gameForumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            userRaidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downMsgAsk = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            qa = tips.optString("game_box_qa");
            gameBoxLogin = tips.optString("game_box_login");
            gameBoxSwitch = tips.optString("game_box_switch");
        }

        JSONObject mini = jo.optJSONObject("mini_versions");
        if (mini != null) {
            defaultVersion = mini.optString("default");
            welfareVersion = mini.optString("welfare");
            chatVersion = mini.optString("chat");
        }

        // Both dialogs are always rebuilt, and a missing section yields a DialogConfig whose
        // fields all stay null.
        downloadDialog = new DialogConfig(jo.optJSONObject("download"));
        upgradeDialog = new DialogConfig(jo.optJSONObject("upgrade"));
    }

    /**
     * Holds the title, the tips and the names of the first two buttons of one dialog section, and
     * the location a download was asked from.
     */
    static class DialogConfig {
        String title;
        String tips;
        String firstButton;
        String secondButton;
        String url;

        DialogConfig(JSONObject jo) {
            // A null section leaves every field null.
            if (jo == null) {
                return;
            }

            title = jo.optString("title");
            tips = jo.optString("tips");
            // Only the first two entries of buttons are read, and entries that are not objects are
            // skipped. A button name therefore stays null when its entry is missing.
            JSONArray buttons = jo.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject item = buttons.optJSONObject(0);
                if (item != null) {
                    firstButton = item.optString("name");
                }

                item = buttons.optJSONObject(1);
                if (item != null) {
                    secondButton = item.optString("name");
                }
            }
        }
    }
}
