package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A typed reply of the server: built by Instances.newInstance, asked whether the reply succeeded,
 * then fed the JSON to read.
 */
public interface ResponseParser {
    boolean isSuccess(int httpCode, JSONObject json);

    void parse(JSONObject json);
}
