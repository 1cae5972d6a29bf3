/*
 * Parses the label response that holds the agreement texts and the two button definitions. It
 * accepts the response only when code equals 200 and "result" is present. Each button name and
 * function stays null when its object is absent, which makes AgreementDialog give that button no
 * text.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

import org.json.JSONObject;

class LabelIndexResult implements ResponseParser {
    String title;
    String content;
    String tips;
    String readText;
    String btnOkName;
    String btnCancelName;
    String btnOkFunc;
    String btnCancelFunc;

    @Override
    public boolean isSuccess(int status, JSONObject jResult) {
        // A failed check still lets callbacks inspect the result code; the agreement callbacks
        // treat code 200 as "no agreement configured".
        return new JsonValidator()
                .addEquals(200, "code")
                .addNotEmpty("result")
                .check(jResult);
    }

    @Override
    public void parse(JSONObject jResult) {
        title = jResult.optString("title");
        content = jResult.optString("content");
        tips = jResult.optString("tips");
        readText = jResult.optString("read");
        JSONObject okActions = jResult.optJSONObject("btn_ok");
        // A present btn_ok without "name" or "func" gives "" instead of null.
        btnOkName = (okActions == null) ? null : okActions.optString("name");
        btnOkFunc = (okActions == null) ? null : okActions.optString("func");
        JSONObject cancelActions = jResult.optJSONObject("btn_cancel");
        // A null btnCancelFunc later reaches the switch in handleAgreementAction unchanged.
        btnCancelName = (cancelActions == null) ? null : cancelActions.optString("name");
        btnCancelFunc = (cancelActions == null) ? null : cancelActions.optString("func");
    }
}
