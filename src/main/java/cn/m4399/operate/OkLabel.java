/*
 * Parses the confirmation label from a JSON answer. isSuccess accepts it only with code 200 and a
 * non-empty "result". parse then fills the title, the message from "content", and the names of the
 * "btn_ok" and "btn_cancel" objects.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;

/** The under-18 confirmation label (key sdk_smrz_window_ok): title, message and its two buttons. */
public class OkLabel implements ResponseParser {
    private String title;
    private String message;
    private final Button positive = new Button();
    private final Button negative = new Button();

    /**
     * Holds only the text; parse writes it into the two final instances.
     */
    public static class Button {
        private String text;

        public String getText() {
            return text;
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JsonValidator().addEquals(200, "code").addNotEmpty("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        message = json.optString("content");
        JSONObject ok = json.optJSONObject("btn_ok");
        // A missing button object gives "" rather than null. optString also gives "" for a missing
        // title or content.
        positive.text = ok == null ? "" : ok.optString("name");
        JSONObject cancel = json.optJSONObject("btn_cancel");
        negative.text = cancel == null ? "" : cancel.optString("name");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Button getPositive() {
        return positive;
    }

    public Button getNegative() {
        return negative;
    }
}
