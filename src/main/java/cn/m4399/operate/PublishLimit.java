/*
 * Fetches the shortest allowed video length and its message with a GET request that carries the
 * game key and the current user's uid. Info parses the answer: success is read from the JSON code
 * field rather than the HTTP code, and the fields come from a result object when one is present,
 * otherwise from the top level.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.util.ResultCallback;

/**
 * The game box's rule for published videos: the shortest length in seconds and the message shown below it.
 */
public class PublishLimit {
    public static void load(ResultCallback<Info> callback) {
        RequestBuilder.get()
                .setUrl("https://video.api.example/openapiv2/video-publish-limit.html")
                .addParam("gamekey", SdkHolder.getInstance().getConfig().getGameKey())
                .addParam("uid", SdkProvider.getInstance().getUser().uid)
                .sendAs(Info.class, callback);
    }

    public static class Info implements ResponseParser {
        public int minDuration;
        public String message;

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            // A body without a code reads as 0, so it fails.
            return object.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject data) {
            JSONObject result = data.optJSONObject("result");
            result = result == null ? data : result;
            minDuration = result.optInt("min_duration");
            message = result.optString("message");
        }
    }
}
