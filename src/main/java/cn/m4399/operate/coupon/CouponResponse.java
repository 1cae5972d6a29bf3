/*
 * Parses the coupon popup response into one field per popup kind and stores the server's connects
 * object for the current user. isSuccess caches connects, then accepts the content only when code
 * is 200 and result is non-empty. parse reads numbered entries from result, hands each to the data
 * class for its type and counts every recognised entry on CouponManager, then loads the optional
 * hidden summary. CouponPopup and CouponItem hold the config and coupon list of one coupon popup.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Response of the coupon popup request. */
class CouponResponse implements ResponseParser {
    /**
     * Holds the first type 3 entry; later type 3 entries go to extraCoupons, so a third one
     * replaces the second.
     */
    CouponDialogs.NewCouponData coupons;
    CouponDialogs.NewCouponData extraCoupons;
    CouponReminder.ReminderData boxData;
    CouponAccumulated.CouponData popupData;
    HiddenCoupons hiddenData;
    VipCouponDialogs.VipCouponData infoData;

    /**
     * Keyed by user uid so each account keeps its own connects string; a current user must exist.
     */
    static String cacheKey() {
        return "key_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    /** Whether the response data is successful. */
    @Override
    public boolean isSuccess(int code, JSONObject content) {
        // Stored before validation, so connects is cached even when the checks below reject the
        // response.
        final JSONObject connects = content.optJSONObject("connects");
        if (connects != null) {
            PrefUtil.putString(cacheKey(), String.valueOf(connects));
        }

        return new JsonValidator()
                .addEquals(200, "code")
                .addNotEmpty("result")
                .check(content);
    }

    /** Parse response data and build up the real bean object. */
    @Override
    public void parse(JSONObject result) {
        // Entries are keyed "0", "1" and so on. length counts every key, "hidden" included, so an
        // index with no entry is skipped by the null check.
        for (int j = 0; j < result.length(); j++) {
            JSONObject info = result.optJSONObject(String.valueOf(j));
            if (info == null) {
                continue;
            }
            // A missing type reads as 0 and falls to default.
            int n = info.optInt("type");
            switch (n) {
                case 2:
                    infoData = new VipCouponDialogs.VipCouponData();
                    infoData.load(info);
                    break;
                case 3:
                    if (coupons == null) {
                        coupons = new CouponDialogs.NewCouponData();
                        coupons.load(info);
                    } else {
                        extraCoupons = new CouponDialogs.NewCouponData();
                        extraCoupons.load(info);
                    }
                    break;
                case 4:
                    boxData = new CouponReminder.ReminderData();
                    boxData.load(info);
                    break;
                case 5:
                    popupData = new CouponAccumulated.CouponData();
                    popupData.load(info);
                    break;
                default:
                    // continue bypasses addHiddenPopup, so only types 2 to 5 are counted.
                    continue;
            }

            // Note down the popup reminder.
            CouponManager.getInstance().addHiddenPopup();
        }

        // hiddenData stays null when absent, and CouponManager then reports zeros.
        final JSONObject hidden = result.optJSONObject("hidden");
        if (hidden != null) {
            hiddenData = new HiddenCoupons();
            hiddenData.load(hidden);
        }
    }

    /** Hidden coupon popups and coupons. */
    static class HiddenCoupons {
        int popupNum;
        int couponNum;
        JSONArray couponIds;
        JSONArray couponNames;

        void load(JSONObject hiddenData) {
            popupNum = hiddenData.optInt("popup_num");
            couponNum = hiddenData.optInt("coupon_num");
            // optJSONArray gives null for a missing or non-array value.
            couponIds = hiddenData.optJSONArray("coupon_ids");
            couponNames = hiddenData.optJSONArray("coupon_names");
        }

    }

    static class CouponPopup {
        String title;
        JSONObject config;
        int getType;
        String buttonName;
        String buttonFunc;
        String buttonUrl;
        ArrayList<CouponItem> items = new ArrayList<>();
        String tipsName;
        String tipsFunc;
        String tipsUrl;
        List<String> couponIds = new ArrayList<>();
        int buttonType;
        String useButtonName;
        String tipsMoney;
        boolean hasCloseButton;

        void load(JSONObject cou) {
            config = cou.optJSONObject("config");
            // Reduced to parity: 3 gives 1 and 4 gives 0, while -3 gives -1.
            getType = cou.optInt("get_type") % 2;
            if (this.config != null) {
                title = config.optString("title");

                final JSONArray buttons = config.optJSONArray("buttons");
                // Only the first entry of buttons, and below of buttons_use, is read.
                if (buttons != null && buttons.optJSONObject(0) != null) {
                    final JSONObject subButton = buttons.optJSONObject(0);
                    buttonName = subButton.optString("name");
                    buttonFunc = subButton.optString("func");
                    buttonUrl = subButton.optString("url");
                }
                final JSONObject countdown = config.optJSONObject("btn_x");
                // Only the presence of btn_x matters; its content is not read.
                hasCloseButton = countdown != null;

                buttonType = config.optInt("btn_type");
                final JSONArray useButton = config.optJSONArray("buttons_use");
                if (useButton != null && useButton.optJSONObject(0) != null) {
                    useButtonName = useButton.optJSONObject(0).optString("name");
                }

                JSONObject tips = config.optJSONObject("tips");
                if (tips != null) {
                    tipsName = tips.optString("name");
                    tipsFunc = tips.optString("func");
                    tipsUrl = tips.optString("url");
                }
                // optString returns "" for a missing key, which CouponDialog treats as no money
                // tip.
                tipsMoney = config.optString("tips_coupon_money");
            }

            JSONArray itemArray = cou.optJSONArray("coupons");
            if (itemArray != null) {
                for (int i = 0; i < itemArray.length(); i++) {
                    CouponItem couponJson = new CouponItem();
                    couponJson.load(itemArray.optJSONObject(i));
                    items.add(couponJson);
                    // The item is added first. An item without coupon_ids ends the loop, so items
                    // after it are neither loaded nor add ids.
                    if (items.get(i).couponIdArray == null) break;
                    for (int j = 0; j < items.get(i).couponIdArray.length(); j++) {
                        // couponIds flattens the ids of the loaded items in order, so items with
                        // ["a","b"] and ["c"] give a, b, c.
                        couponIds.add(items.get(i).couponIdArray.optString(j));
                    }
                }
            }
        }

        static class CouponItem {
            JSONArray couponIdArray;
            int type;
            int quota;
            String expireTime;
            String name;
            int iconType;
            String iconTitle;
            String iconNum;
            String button;
            int status;
            String checkFalseMsg;

            /**
             * Through the opt getters a missing key gives 0 or "", and couponIdArray null.
             */
            public void load(JSONObject json) {
                couponIdArray = json.optJSONArray("coupon_ids");
                type = json.optInt("type");
                quota = json.optInt("quota");
                name = json.optString("name");
                expireTime = json.optString("expire_time");
                iconType = json.optInt("icon_type");
                iconTitle = json.optString("icon_title");
                iconNum = json.optString("icon_num");
                button = json.optString("button");
                status = json.optInt("status");
                checkFalseMsg = json.optString("check_false_msg");
            }
        }
    }
}
