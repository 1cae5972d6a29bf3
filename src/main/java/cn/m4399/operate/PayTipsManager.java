/*
 * Fetches payment tips for the current order and caches the parsed result. requestTips clears the
 * cache, posts the order id and retry count, stores the tips on success and forwards every result
 * to the caller. getText and getTipsList read only the cache, so they return null until a
 * successful response arrives.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class PayTipsManager {

    private PayTips tips;

    public String getText() {
        // Empty text is returned as null, so callers need only a null check.
        return (tips == null || TextUtils.isEmpty(tips.text)) ? null : tips.text;
    }

    public void requestTips(final ResultCallback<PayTips> callback) {
        // Cleared first, so tips from an earlier request are not read while this one is in flight,
        // and stay null if it fails.
        tips = null;

        final PayManager pa = PayManager.getInstance();
        int tryTimes = pa.getPayResult().retryCount;
        if (tryTimes > 3) {
        }

        RequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/pay-tips.html")
                .enableLogging(PayManager.LOG)
                .addBodyParam("order_id", pa.getPayOrder() == null ? "" : String.valueOf(pa.getPayOrder().payId))
                .addBodyParam("retry", String.valueOf(tryTimes))
                .sendAs(PayTips.class, new ResultCallback<PayTips>() {
                    @Override
                    public void onResult(Result<PayTips> result) {
                        if (result.isSuccess()) {
                            tips = result.getData();
                        }
                        // The caller's callback runs for success and failure alike, after the
                        // cache is updated.
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Joins the list items into one string with "<br>" between them. A single item is returned as
     * is; two or more are numbered with "、", so ["a", "b"] gives "1、a<br>2、b". An empty array
     * gives "".
     */
    public String getTipsList() {
        if (tips == null || tips.list == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        JSONArray list = tips.list;
        int count = list.length();
        if (count == 1) {
            return list.optString(0);
        }

        for (int i = 0; i < count; i++) {
            if (i != 0) {
                sb.append("<br>");
            }
            sb.append(i + 1).append("、").append(list.optString(i));
        }
        return sb.toString();
    }

    public static class PayTips implements ResponseParser {
        String text;
        JSONArray list;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Accepts only code 200 together with a "result" object.
            return json.optInt("code") == 200 && json.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing "text" gives "", and a missing "list" leaves list null.
            text = json.optString("text");
            list = json.optJSONArray("list");
        }
    }
}
