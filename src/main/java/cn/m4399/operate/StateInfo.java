package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's recharge state from the recharge configuration: whether a recharge may start (flag,
 * with defaultDesc as the reason when not), and the VIP progress banner (enabled, member, the step
 * reached in state, the steps and their texts).
 */
public class StateInfo {
    public boolean flag;
    public boolean enabled;
    public boolean member;
    public String state;
    public String defaultDesc;
    public String completeDesc;
    public String levelText;
    public JSONArray steps = new JSONArray();

    public StateInfo(JSONObject json) {
        flag = json.optBoolean("flag", true);
        enabled = json.optBoolean("enabled");
        member = json.optBoolean("member");
        state = json.optString("state");
        defaultDesc = json.optString("default_desc");
        completeDesc = json.optString("complete_desc");
        levelText = json.optString("level_text");
        JSONArray array = json.optJSONArray("steps");
        if (array != null) {
            steps = array;
        }
    }
}
