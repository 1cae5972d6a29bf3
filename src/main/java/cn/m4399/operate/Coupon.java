/*
 * Holds one coupon read from a JSON object. After parse, missing keys leave strings as "" and
 * numbers as 0, so no field is left null.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class Coupon {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public String limitGames;
    public int status;

    public long expire;
    public int iconType;
    public String iconTitle;

    /**
     * Overwrites every field, so a reused instance keeps nothing from JSON it parsed earlier.
     */
    public void parse(JSONObject json) {
        id = json.optString("id", "");
        name = json.optString("name", "");
        quota = json.optInt("quota", 0);
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time", "");
        limitGames = json.optString("limit_games", "");
        status = json.optInt("status");
        expire = json.optLong("expire");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
    }

    /**
     * expire and iconType are not included in the text.
     */
    @Override
    public String toString() {
        return "Coupon{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", limitGames='" + limitGames + '\'' +
                ", status=" + status +
                ", iconTitle=" + iconTitle +
                '}';
    }
}
