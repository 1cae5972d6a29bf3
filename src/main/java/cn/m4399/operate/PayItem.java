/*
 * Reads one channel's settings from its JSON config.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * One payment channel of the recharge configuration, keyed by its channel id.
 */
public class PayItem {
    public final String key;
    public final String name;
    int order;
    public final boolean card;
    public int excessType;
    public String excessTip;

    public PayItem(String key, JSONObject config) {
        this.key = key;
        // With no "name" key the name comes from Validator.toChannelName(key). Missing order, card
        // and excess fields read as 0 or "", so no "card" key means a non-card channel.
        name = config.optString("name", Validator.toChannelName(key));
        order = config.optInt("order");
        card = config.optInt("card") == 1;
        excessType = config.optInt("excess_type");
        excessTip = config.optString("excess_tip");
    }

    @Override
    public String toString() {
        return name;
    }
}
