/*
 * Requests the coupon popup shown after login and filters out popups the user has dismissed for
 * good. Dismissed ids are kept per user id as a comma-separated preference string: markNoTip
 * appends to it and load checks against it.
 */
package cn.m4399.operate;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

/**
 * Loads the coupon popup shown after login. A popup the user asked not to see again (markNoTip)
 * is not shown: it answers 10605, the server's "no popup".
 */
public class CouponPopupLoader {
    static final int NO_POPUP = 10605;

    public static class PopupData implements ResponseParser {
        public String id;
        public String title;
        public String content;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // A 200 code alone is not enough; the response must also carry a result object.
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            content = json.optString("content");
        }
    }

    /**
     * Keyed by uid, so each account keeps its own list.
     */
    private static String noTipKey() {
        return "key_coupon_popup_no_tip_" + SdkProvider.getInstance().getUser().uid;
    }

    public static void load(final ResultCallback<PopupData> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        RequestBuilder.post().setUrl("https://m.sdkapi.example/openapiv2/gbcoupon-notice.html")
                .addBodyParams(params)
                .sendAs(PopupData.class, new ResultCallback<PopupData>() {
                    @Override
                    public void onResult(Result<PopupData> result) {
                        // Both sides are wrapped in commas so that ids match only whole: with
                        // "12,7" stored, ",12,7," contains ",7," but not ",1,", so popup 1 still
                        // shows.
                        if (result.isSuccess() && ("," + PrefUtil.getString(noTipKey(), "") + ",")
                                .contains("," + result.getData().id + ",")) {
                            // A dismissed popup is reported as a failure with NO_POPUP instead of
                            // being passed on.
                            callback.onResult(new Result<PopupData>(NO_POPUP, false, "no popup"));
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }

    public static void markNoTip(String id) {
        String ids = PrefUtil.getString(noTipKey(), "");
        // The first id is stored bare and later ones are appended after a comma; marking the same
        // id again adds it twice.
        PrefUtil.putString(noTipKey(), ids.isEmpty() ? id : ids + "," + id);
    }
}
