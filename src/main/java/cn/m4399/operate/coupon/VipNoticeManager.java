/*
 * Schedules and shows a VIP upgrade notice. requestNotice fetches a comma-separated list of delays
 * in seconds from the label endpoint and posts hideNotice on the main-thread handler once per
 * delay. Each run of hideNotice turns off the connects parameter and calls fetchNotice.
 * fetchNotice posts device params and the user state to the notice endpoint; on success it cancels
 * every pending hideNotice and shows a VipUpgradeDialog. The static throttled flag and static
 * activity reference are shared by all instances, so a second requestNotice is ignored until the
 * current schedule ends.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipNoticeManager {
    /**
     * Bound to the main looper, so every posted runnable, and the fetch it starts, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Weak, so a pending schedule does not keep a finished activity alive; fetchNotice falls back
     * to the top activity once it is gone.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * While true, the stored connects value is sent with the notice request, and a failed fetch
     * falls back to the coupon popup; hideNotice sets it false and nothing in this class sets it
     * back.
     */
    public boolean showConnects = true;

    /**
     * A single instance is posted once per cycle delay, so the one removeCallbacks call in
     * fetchNotice cancels all of its remaining posts at once.
     */
    private final Runnable hideNotice = new Runnable() {
        @Override
        public void run() {
            showConnects = false;
            fetchNotice();
        }
    };

    static class NoticeData implements ResponseParser {
        String title;
        String buttonName;
        String tips;
        String buttonUrl;
        JSONArray content;

        /**
         * Passes only when the JSON has code equal to 200 and a non-empty result field.
         */
        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JsonValidator()
                    .addEquals(200, "code")
                    .addNotEmpty("result")
                    .check(json);
        }

        /**
         * optString yields an empty string for a missing field, so title and tips are never null;
         * buttonName and buttonUrl stay null without a button object, and content is null when the
         * array is missing.
         */
        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            tips = json.optString("tips");
            content = json.optJSONArray("content");
            JSONObject jsonObject = json.optJSONObject("button");
            if (jsonObject != null) {
                buttonName = jsonObject.optString("name");
                buttonUrl = jsonObject.optString("url");
            }
        }
    }

    /**
     * Static, so only one schedule runs at a time across all instances. It is cleared by the
     * delayed reset below, or at once when the request fails or its cycle is not a number list.
     */
    private static boolean throttled;

    public void requestNotice(Activity activity) {
        // The flag is set before the request goes out, so calls made while it is still in flight
        // also return here.
        if (throttled) return;
        throttled = true;
        activityRef = new WeakReference<>(activity);
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("key", "sdk_pay_vip_notice");
        RequestBuilder.post()
                .setUrl("https://m.sdkapi.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        if (!result.isSuccess()) {
                            throttled = false;
                            return;
                        }
                        JSONObject json = result.getData().getJson();
                        // A missing cycle gives "", which splits to [""] and fails parsing,
                        // clearing the throttle. Example: "30,60" becomes delays of 30000 and
                        // 60000 ms.
                        String cycle = json.optString("cycle");
                        final String[] cyclePeriod = cycle.split(",");
                        final long[] delays = new long[cyclePeriod.length];
                        try {
                            for (int i = 0; i < cyclePeriod.length; i++) {
                                // Multiplying by 1000L converts seconds to milliseconds in long
                                // arithmetic, so large second counts do not overflow int.
                                delays[i] = Integer.parseInt(cyclePeriod[i]) * 1000L;
                            }
                        } catch (NumberFormatException e) {
                            throttled = false;
                            return;
                        }
                        for (long delay : delays) {
                            // Each delay counts from now, not from the previous post, so "30,60"
                            // fetches at 30 s and again at 60 s unless a successful fetch cancels
                            // the rest first.
                            handler.postDelayed(hideNotice, delay);
                        }
                        if (delays.length > 0) {
                            // Uses the last listed delay, not the largest: for "60,30" the
                            // throttle clears at 30 s while a fetch is still pending at 60 s. This
                            // runnable is not hideNotice, so fetchNotice's removeCallbacks leaves
                            // it in place and the throttle still clears on time.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    throttled = false;
                                }
                            }, delays[delays.length - 1]);
                        }
                    }
                });
    }

    public void fetchNotice() {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        if (showConnects) {
            // The value is read from preferences under CouponManager's connects key, with an empty
            // string when nothing is stored.
            params.put("connects",
                    PrefUtil.getString(CouponManager.getInstance().getConnectsKey(), ""));
        }
        RequestBuilder.post()
                .setUrl("https://m.sdkapi.example/openapiv2/boxVip-notice.html")
                .addBodyParams(params)
                .sendAs(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(Result<NoticeData> result) {
                        if (!result.isSuccess()) {
                            // No notice from connects: fall back to the coupon popup.
                            if (showConnects) {
                                CouponManager.getInstance().requestCouponPopup();
                            }
                            return;
                        }

                        // Cancel pending notice requests.
                        handler.removeCallbacks(hideNotice);

                        // Prefers the activity given to requestNotice while it is still alive;
                        // otherwise shows on the current top activity and clears the stale
                        // reference.
                        if ((activityRef != null) && Checks.isActivityAlive(activityRef.get())) {
                            new VipUpgradeDialog(activityRef.get(), result.getData(),
                                    showConnects)
                                    .show();
                        } else {
                            new VipUpgradeDialog(SdkProvider.getInstance().getTopActivity(),
                                    result.getData(), showConnects)
                                    .show();
                            if (activityRef != null) activityRef.clear();
                        }
                    }
                });
    }
}
