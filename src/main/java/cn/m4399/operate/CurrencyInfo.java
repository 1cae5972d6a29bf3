package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game's currency in the recharge configuration: its name and how much one yuan buys.
 */
public class CurrencyInfo {
    public final String name;
    public final int ratio;

    public CurrencyInfo(JSONObject pay) {
        name = pay.optString("currency_name");
        ratio = pay.optInt("currency_ratio", 1);
    }

    @Override
    public String toString() {
        return name + " x" + ratio;
    }
}
