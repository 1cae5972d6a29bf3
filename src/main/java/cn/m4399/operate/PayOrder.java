package cn.m4399.operate;

/**
 * One recharge order: what the game asks (money in yuan, its own mark, commodity) and what the
 * order gets on the way (channel, coupon, the server's payId). Also the display model of a
 * history record.
 */
public class PayOrder {
    public final int money;
    public final String mark;
    public String commodity;
    public String userId;
    public String userName;
    public String serverId;
    public String channelId;
    public String channelName;
    public int payable;
    public String payId;
    public String couponId;
    public String couponName;
    public int couponAmount;
    public int excessType;
    public String excessTip;
    public String cardInfo;

    public PayOrder(int money, String mark) {
        this.money = money;
        this.mark = mark;
        this.payable = money;
    }

    public PayOrder(int money, String mark, String commodity) {
        this(money, mark);
        this.commodity = commodity;
    }

    public int getOriginMoney() {
        return money;
    }

    @Override
    public String toString() {
        return "PayOrder{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', channel='" + channelId + "', payable=" + payable + ", payId='" + payId + "'}";
    }
}
