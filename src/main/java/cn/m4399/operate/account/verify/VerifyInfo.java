package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The risk check the server asks for: which dialog (type 1 SMS, 2 slider, 3 click, 4 web, 5 exit),
 * its captcha address (abId) and key, and the texts of the exit dialog.
 */
public class VerifyInfo implements Serializable {
    public int type;
    public String abId;
    public String verifyKey;
    public String message;
    public String title;
    public String buttonText;
    public String action;

    public void parse(JSONObject json, String message) {
        this.message = message;
        type = json.optInt("verify_type", 1);
        abId = json.optString("ab_id");
        verifyKey = json.optString("verify_key");
        title = json.optString("title", message);
        JSONObject button = json.optJSONObject("button");
        if (button != null) {
            buttonText = button.optString("name");
            action = button.optString("func");
        }
    }
}
