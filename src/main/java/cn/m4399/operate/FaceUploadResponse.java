/*
 * Parses the face-upload reply. Success comes from the body's code, 200 or 201, not from the HTTP
 * status argument, and no data is read from the body.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class FaceUploadResponse implements ResponseParser {

    /**
     * Checks a raw HTTP status for 201 Created, independently of the body check.
     */
    public static boolean isCreated(int code) {
        return code == HttpURLConnection.HTTP_CREATED;
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        int verifyResultCode = data.optInt("code");
        return verifyResultCode == 200 || verifyResultCode == 201;
    }

    @Override
    public void parse(JSONObject data) {

    }
}
