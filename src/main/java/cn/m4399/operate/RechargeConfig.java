package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The recharge configuration of the logged-in user: the pay session (PayConfig, with the channels
 * added once loaded), the recharge state, the VIP level and the order lifetime that the order
 * history keeps.
 */
public class RechargeConfig implements ResponseParser {
    public final PayConfig session = new PayConfig();
    public StateInfo state;
    private final VipInfo vipInfo = new VipInfo();
    int orderOptions;

    /**
     * A configuration without channels can't take a recharge.
     */
    public boolean isDefault() {
        return session.hasNoChannels();
    }

    public StateInfo getStateInfo() {
        return state;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return session.isSuccess(httpCode, json);
    }

    @Override
    public void parse(JSONObject result) {
        session.parse(result);
        orderOptions = session.orderLifetime;
        JSONObject vip = result.optJSONObject("vip");
        vipInfo.level = vip == null ? "0" : vip.optString("level", "0");
        JSONObject json = result.optJSONObject("state");
        state = json == null ? null : new StateInfo(json);
    }

    public static class VipInfo {
        public String level = "0";
    }
}
