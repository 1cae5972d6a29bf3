/*
 * Holds one popup action read from JSON. A null object leaves earlier values in place, and a
 * missing popup_id or order_no becomes an empty string.
 */
package cn.m4399.operate.faceverify;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class PopupAction {
    public String name;
    public String func;
    public String popupId;
    public String orderNo;

    void parseJson(final JSONObject json) {
        if (json == null) return;
        name = json.optString("name");
        func = json.optString("func");
        popupId = json.optString("popup_id", "");
        orderNo = json.optString("order_no", "");
    }
}
