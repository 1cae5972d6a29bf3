/*
 * Error-report event with the fixed name onekey_report_error. Its overrides return this type so
 * calls chain, and putResult adds a nested result object to the inherited json.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.util.Result;

public class ReportErrorRequest extends EventBuilder {
    public ReportErrorRequest() {
        super();
    }

    @Override
    public String getEventName() {
        return "onekey_report_error";
    }

    @Override
    public ReportErrorRequest setSubject(String subject) {
        super.setSubject(subject);
        return this;
    }

    @Override
    public ReportErrorRequest withParam(String key, Object value) {
        super.withParam(key, value);
        return this;
    }

    @Override
    public ReportErrorRequest putThirdPartyInfo(String name, String version, String operator, String appid) {
        super.putThirdPartyInfo(name, version, operator, appid);
        return this;
    }

    /**
     * Captures code, success flag, message and data of any Result as one nested object under the
     * key result.
     */
    public ReportErrorRequest putResult(Result<?> result) {
        try {
            // Data goes through String.valueOf, so null data becomes "null" and other objects use
            // their toString. If building the object throws, nothing is added and this is still
            // returned.
            json.put("result",
                    new JSONObject()
                            .put("code", result.getCode())
                            .put("success", result.isSuccess())
                            .put("message", result.getMessage())
                            .put("data", String.valueOf(result.getData())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
