/*
 * Parses the JSON string returned by the CtAuth pre-login call into a result code, a message and
 * the fields of its "data" object. parse never throws: empty or malformed input gives back an
 * object holding whatever was read before the failure.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {
    private int resultCode;
    private String message;
    String accessCode;
    String authCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    static CtLoginResult parse(String rawData) {
        CtLoginResult result = new CtLoginResult();
        // Null or empty input returns a fresh object whose code is 0 and whose string fields are
        // null.
        if (TextUtils.isEmpty(rawData)) {
            return result;
        }

        try {
            JSONObject json = new JSONObject(rawData);

            // A missing "result" key defaults to the nonzero code 80101, so isSuccess is false for
            // it.
            result.resultCode = json.optInt("result", 80101);
            result.message = json.optString("msg", "");
            result.reqId = json.optString("reqId");

            // Without a "data" object these four fields stay null. Inside it, a missing key
            // becomes "".
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                result.accessCode = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }

        } catch (JSONException e) {
            // Malformed JSON is printed, and any fields already set on result are kept.
            e.printStackTrace();
        }
        return result;
    }

    int getCode() {
        return resultCode;
    }

    String getMessage() {
        return message;
    }

    String getOperatorType() {
        return operatorType;
    }

    boolean isSuccess() {
        // Only code 0 counts as success.
        return resultCode == 0;
    }

    @Override
    public String toString() {
        // The accessCode field is printed under the label accessToken.
        return "CtLoginResult{" +
                "code=" + resultCode +
                ", message='" + message + '\'' +
                ", accessToken='" + accessCode + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}
