/*
 * Reports analytics events over the network. sendEvent merges a flattened JSON payload into the
 * device parameters and fires a GET to the configured stat URL. It also mirrors the payload to the
 * in-app event bus when the toast preference is on. report does the same, then adds user details
 * to the extension and posts a signed click event. That post happens at most once a day per event
 * id and extension string, with ClickEventRecord keeping the last successful day in preferences.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.event.EventBus;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.main.PublicEvent;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatHelper {

    /**
     * Returns a new sorted map holding the params plus time (seconds since epoch) and sign, and
     * leaves the input map unchanged. The url must contain a slash, because substring with a
     * lastIndexOf result of -1 throws.
     */
    private static Map<String, String> sign(Map<String, String> params,
                                     String appKey, String url) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);

        // Keys are compared with String.compareTo, so the signed string lists parameters in plain
        // lexicographic order, e.g. event_id before extend. A null key would throw here.
        Map<String, String> sorted = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        sorted.putAll(params);

        StringBuilder buffer = new StringBuilder();
        for (Iterator it = sorted.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
            buffer.append(pair.getKey())
                    .append("=")
                    .append(pair.getValue());
            // Pairs are joined as "a=1&b=2", with no trailing separator.
            if (it.hasNext()) buffer.append("&");
        }

        // Only the last path segment enters the signature, lowercased and with its leading slash;
        // for the click-event URL this is "/collect-clickevent.html".
        String uri = url.substring(url.lastIndexOf("/")).toLowerCase();
        // Characters 10 to 19 of the digest form the sign, so the hash string must be at least 20
        // characters long.
        String sign = Md5Utils.md5String(uri + "&" + time + "&" + appKey + "&" + buffer).substring(10, 20);

        // time and sign are added after hashing, so neither is part of the signed parameter
        // string.
        sorted.put("time", time);
        sorted.put("sign", sign);
        return sorted;
    }

    public static Map<String, String> sign(String url, Map<String, String> params, String appKey) {
        return sign(params, appKey, url);
    }

    public static void report(int eventId) {
        report(eventId, "");
    }

    /**
     * The broadcast happens only when the boolean preference is set, and that preference defaults
     * to false.
     */
    public static void postEvent(int eventId, String data) {
        if (PrefUtil.getBoolean("key_set_toast_open", false)) {
            EventBus.getInstance().post(PublicEvent.obtain(1).what(eventId).data(data));
        }
    }

    public static void sendEvent(int eventId, JSONObject json) {
        Map<String, String> statParams = SdkProvider.getInstance().getDeviceParams();
        flatten(json, statParams);

        postEvent(eventId, json.toString());

        // These are written after flatten, so event_id and uid win over any payload key with the
        // same name.
        statParams.put("event_id", String.valueOf(eventId));
        statParams.put("uid", SdkProvider.getInstance().getUser().uid);

        RequestBuilder.get()
                .setUrl(SdkProvider.getInstance().getConfig().sdkInfo.url)
                .addParams(statParams)
                .sendAndForget();
    }

    /**
     * Copies every top-level value into extra as a string and recurses into values whose text
     * starts with "{", merging nested keys without a prefix. For {"a":1,"b":{"c":2}}, extra gains
     * a=1 and c=2 and no b. A nested key overwrites an outer one of the same name, and text
     * starting with "{" that fails to parse is logged and dropped.
     */
    private static void flatten(JSONObject json, Map<String, String> extra) {
        if (json.length() <= 0) return;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            String v = json.optString(k);
            String obj = v.length() < 1 ? "" : v.substring(0, 1);
            if ("{".equals(obj)) {
                try {
                    flatten(new JSONObject(v), extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
            extra.put(k, v);
        }
    }

    /**
     * Report the click event.
     *
     * @param eventId  the id of event
     * @param eventExt Extended information.
     */
    public static void report(int eventId, String eventExt) {
        // If eventExt is not valid JSON, the exception skips sendEvent and the user details. The
        // raw eventExt is still used for the click-event post below.
        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(eventExt)) {
                json = new JSONObject(eventExt);
            }
            // This is sent before the vip and uid fields are added, so the GET carries only the
            // caller's extension.
            sendEvent(eventId, json);

            // Add vip info if user has been logged in.
            UserModel user = SdkProvider.getInstance().getUser();
            if (user != null) {
                JSONObject vip = new JSONObject();
                vip.put("level", user.level);
                json.put("vip", vip);
                json.put("uid", user.uid);
                // The rewritten extension becomes both the posted extend value and part of the
                // dedupe key. That key therefore differs from the one the raw extension would
                // give.
                eventExt = String.valueOf(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ClickEventRecord record = new ClickEventRecord(eventId, eventExt);
        // The post is skipped when this event id and extension string already succeeded today;
        // otherwise it is sent again on every call until one succeeds.
        if (!record.isReportedToday()) {
            Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
            params.put("event_id", "" + eventId);
            params.put("extend", eventExt);

            String url = "https://m.4399api.com/openapiv2/collect-clickevent.html";
            RequestBuilder.post()
                    .setUrl(url)
                    .addBodyParams(sign(params, "YOUR_API_KEY", url))
                    .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                        @Override
                        public void onResult(Result<JsonResponseHandler> result) {
                            // The day is recorded only when the result succeeds and its code is
                            // 200. On any failure nothing is stored, so the next call retries.
                            if (result.isSuccess() && result.getCode() == 200) {
                                record.markReported();
                            }
                        }
                    });
        }
    }

    /**
     * Tracks one click event in preferences under "sdk_click_event_" plus the event id and
     * extension string, stored as "date#count". count is always 1 here.
     */
    private static class ClickEventRecord {
        int count = 1;
        int eventId;
        String suffix;
        String date;

        ClickEventRecord(int eventId, String eventExt) {
            this.eventId = eventId;
            this.suffix = eventExt;
            // Today's date in yyyy-MM-dd is fixed when the record is created. A post that
            // completes after midnight is therefore stored under the earlier day.
            this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date());
        }

        private void markReported() {
            PrefUtil.putString("sdk_click_event_" + eventId + this.suffix, this.date + "#" + this.count);
        }

        boolean isReportedToday() {
            String stored = PrefUtil.getString("sdk_click_event_" + this.eventId + this.suffix, "");
            // A missing entry reads as "", which has no '#' and so counts as not reported.
            // Otherwise the part before the first '#' must equal today's date string.
            if (TextUtils.indexOf(stored, "#") != -1) {
                return TextUtils.equals(stored.split("#")[0], this.date);
            }
            return false;
        }
    }
}
