/*
 * Accepts a response only when its status is 200 and its JSON object is non-null, and keeps the
 * parsed object as given for later retrieval through getJson.
 */
package cn.m4399.operate.support.network.recovery;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

public class JsonResponseHandler implements ResponseParser {
    private JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject outside) {
        return statusCode == 200 && outside != null;
    }

    @Override
    public void parse(JSONObject outsideJson) {
        json = outsideJson;
    }
}
