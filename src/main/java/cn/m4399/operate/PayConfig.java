/*
 * Payment configuration read from a server response. isSuccess checks the JSON with JsonValidator,
 * and parse fills the currency, order lifetime, links and switches from the "pay" object. The
 * channel list is replaced separately through updateChannels. channels starts empty, so
 * hasNoChannels is true until a list is set.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.ResUtils;

public class PayConfig implements ResponseParser {
    List<PayItem> channels = new ArrayList<>();

    public CurrencyInfo currency;
    public int orderLifetime;
    public String gameUnion;
    public String payType;
    public String customerQq;
    public String commonProblemUrl;
    int status;
    public boolean bzTestSwitched;
    public String virtualRechargeUrl;
    public String couponSelectUrl;
    public PayItem channelConfig;

    public List<PayItem> getChannels() {
        return channels;
    }

    public void updateChannels(PayConfigParser parser) {
        // Replaces the list reference with the parser's list and copies permNum into status;
        // nothing is merged.
        this.channels = parser.payItems;
        this.status = parser.permNum;
    }

    public boolean hasNoChannels() {
        return channels.size() == 0;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Passes only when "result" and "pay" are both present and non-empty, which is why parse
        // reads "pay" without a null check.
        return new JsonValidator().addNotEmpty("result", "pay").check(json);

    }

    @Override
    public void parse(JSONObject result) {
        JSONObject pay = result.optJSONObject("pay");
        currency = new CurrencyInfo(pay);
        // A missing lifetime defaults to 48.
        orderLifetime = pay.optInt("pay_order_lifetime", 48);
        gameUnion = pay.optString("game_union");
        // payType is reset to "" on every parse rather than read from the response.
        payType = "";
        // When the key is absent, the bundled help string resource is used.
        customerQq = pay.optString("customer_qq",
                ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_help_qq_value")));
        commonProblemUrl = pay.optString("common_problem_url");

        // Only the value 1 turns the switch on; 0, a missing key or any other value leave it off.
        bzTestSwitched = pay.optInt("virtual_recharge_switch", 0) == 1;
        virtualRechargeUrl = pay.optString("virtual_recharge_url");
        couponSelectUrl = pay.optString("coupon_select_url");
    }

    @Override
    public String toString() {
        return "PayConfig {" +
                "\n\tcurrency=" + currency +
                "\n\torderLifetime=" + orderLifetime +
                "\n\tbzTestSwitched=" + bzTestSwitched +
                "\n\tbzTestUrl=" + virtualRechargeUrl +
                "\n\tchannelList=" + TextUtils.join("\n\t", channels) +
                "\n\t}";
    }
}
