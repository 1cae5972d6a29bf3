/*
 * A mutable record of one user: parse fills it from a server JSON object, change sets only the
 * real-name fields, and toUser copies four of its fields into the status object handed onward.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.StatusInfo;

import org.json.JSONObject;

/**
 * The logged-in user as the server sends it. An empty model (no uid or state) is not valid.
 */
public class UserModel {
    /**
     * Every string field starts empty, so a new model is never valid and fields read before
     * parsing give empty text.
     */
    public String uid = "";
    public String accessToken = "";
    public String state = "";
    public String server = "";
    public String name = "";
    public String nick = "";
    public String avatar = "";
    public String greeting = "";
    public String level = "";
    public String vipInfo = "";
    public int idCardState;
    public boolean idChecked;
    public boolean idEditable;
    public int validateState;

    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /**
     * Each key falls back to the field's current value, so parsing a partial object updates only
     * the keys it carries; for example a JSON with just "nick" keeps the uid and state, and a
     * valid model stays valid.
     */
    public void parse(JSONObject json) {
        uid = json.optString("uid", uid);
        accessToken = json.optString("access_token", accessToken);
        state = json.optString("state", state);
        server = json.optString("server_serial", server);
        name = json.optString("username", name);
        nick = json.optString("nick", nick);
        avatar = json.optString("avatar", avatar);
        greeting = json.optString("greeting", greeting);
        level = json.optString("level", level);
        vipInfo = json.optString("vip_info", vipInfo);
        change(json.optInt("idcard_state", idCardState), json.optBoolean("id_checked_real", idChecked),
                json.optBoolean("idcard_editable", idEditable), json.optInt("validate_state", validateState));
    }

    /** The real-name state after a verification. */
    public void change(int idCardState, boolean idChecked, boolean idEditable, int validateState) {
        this.idCardState = idCardState;
        this.idChecked = idChecked;
        this.idEditable = idEditable;
        this.validateState = validateState;
    }

    public StatusInfo toUser() {
        return new StatusInfo(uid, name, nick, state);
    }

    @Override
    public String toString() {
        // The text leaves out the access token and the state.
        return "UserModel{uid='" + uid + "', name='" + name + "', nick='" + nick + "', server='" + server
                + "', level='" + level + "', idCardState=" + idCardState + "}";
    }
}
