/*
 * Fetches the label-index configuration and keeps its fallback_args object in a static cache
 * shared by all callers. Once filled, the cache answers later calls synchronously without a
 * request.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.Map;

import org.json.JSONObject;

public class LabelIndexLoader {
    static JSONObject cachedLabelConfig;

    public static void load(final ResultCallback<JSONObject> callback) {
        // A cached value is handed back directly with no network call, and every caller receives
        // the same object.
        if (cachedLabelConfig != null) {
            callback.onResult(new Result<>(Result.SUCCESS, cachedLabelConfig));
            return;
        }

        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("key", "sdk_enter_default");

        String url = "https://m.4399api.com/openapiv2/label-index.html";
        RequestBuilder.post()
                .setUrl(url)
                .enableLogging(LoggerFactory.logger)
                .addBodyParams(params)
                .sendAs(LabelIndexParser.class, new ResultCallback<LabelIndexParser>() {
                    @Override
                    public void onResult(Result<LabelIndexParser> result) {
                        // Failed requests never reach the callback. If fallback_args was absent,
                        // the cache stays null and the next load requests again.
                        if (result.isSuccess()) {
                            cachedLabelConfig = result.getData().fallbackArgs;
                            callback.onResult(new Result<>(Result.SUCCESS, cachedLabelConfig));
                        }
                    }
                });
    }

    private static class LabelIndexParser implements ResponseParser {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // Success depends only on the body, which needs code 200 and a non-null result. The
            // HTTP status argument is not consulted.
            return data.optInt("code") == 200 && !data.isNull("result");
        }

        @Override
        public void parse(JSONObject data) {
            // fallback_args is read from the top level of the body, not from inside result.
            fallbackArgs = data.optJSONObject("fallback_args");
        }
    }
}
