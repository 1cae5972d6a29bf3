/*
 * Holds one stored payment order as read from a database cursor, plus an in-memory slice counter.
 * The helpers on that counter decide when a count completes a round and when it is exhausted.
 * fromCursor maps columns by name into fields. toDisplayModel turns the record into a PayOrder for
 * display, taking the excess settings from the current recharge session rather than from the
 * record.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

import cn.m4399.operate.PayItem;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.Validator;

public final class OrderRecord {

    public String userId;
    String userName;
    String serverId;
    String gameName;
    String gameUnion;
    int money;
    public String mark;
    public String commodity;
    String passThrough;
    int supportExcess;
    public String channelId;
    public int payable;
    public String payId;
    String createAt;
    String couponId;
    String couponName;
    int couponAmount;
    int deliverState;
    public int status;
    /**
     * Not read from any column: every record built by fromCursor starts at 0, and only addSlice
     * raises it.
     */
    private int slices;

    /**
     * Columns are looked up by name, so their order in the query does not matter; slices keeps its
     * default because no column feeds it.
     */
    static OrderRecord fromCursor(Cursor cursor) {
        OrderRecord orderDbModel = new OrderRecord();

        orderDbModel.userId = cursor.getString(cursor.getColumnIndex("userId"));
        orderDbModel.userName = cursor.getString(cursor.getColumnIndex("userName"));
        orderDbModel.serverId = cursor.getString(cursor.getColumnIndex("serverId"));
        orderDbModel.gameName = cursor.getString(cursor.getColumnIndex("gameName"));
        orderDbModel.gameUnion = cursor.getString(cursor.getColumnIndex("gameUnion"));
        orderDbModel.money = cursor.getInt(cursor.getColumnIndex("money"));
        orderDbModel.mark = cursor.getString(cursor.getColumnIndex("mark"));
        orderDbModel.commodity = cursor.getString(cursor.getColumnIndex("commodity"));
        orderDbModel.passThrough = cursor.getString(cursor.getColumnIndex("passThrough"));

        orderDbModel.supportExcess = cursor.getInt(cursor.getColumnIndex("supportExcess"));
        orderDbModel.channelId = cursor.getString(cursor.getColumnIndex("channelId"));
        orderDbModel.payable = cursor.getInt(cursor.getColumnIndex("payable"));
        orderDbModel.payId = cursor.getString(cursor.getColumnIndex("payId"));
        orderDbModel.couponId = cursor.getString(cursor.getColumnIndex("couponId"));
        orderDbModel.couponName = cursor.getString(cursor.getColumnIndex("couponName"));
        orderDbModel.couponAmount = cursor.getInt(cursor.getColumnIndex("couponAmount"));

        orderDbModel.createAt = cursor.getString(cursor.getColumnIndex("createAt"));
        orderDbModel.status = cursor.getInt(cursor.getColumnIndex("status"));
        orderDbModel.deliverState = cursor.getInt(cursor.getColumnIndex("deliverState"));

        return orderDbModel;
    }

    /**
     * Below 5 slices, every count completes. From 5 to 9, offsetCount is 1 and the divisor becomes
     * 2, so only even counts complete. From 10 on, the divisor is slices / 5: 12 gives 2 and
     * completes, 13 gives 2 and does not, 25 gives 5 and completes.
     */
    boolean isSliceComplete() {
        int offsetCount = this.slices / 5;
        return offsetCount == 0 || (offsetCount == 1 ?
                this.slices % (offsetCount + 1) == 0 :
                this.slices % offsetCount == 0);
    }

    synchronized int getSlices() {
        return slices;
    }

    void addSlice() {
        slices++;
    }

    /**
     * True from 101 slices onward; a count of exactly 100 is still not exhausted.
     */
    boolean isSliceExhausted() {
        return slices > 100;
    }

    public PayOrder toDisplayModel() {
        return OrderDisplayModel.convert(this);
    }

    @Override
    public String toString() {
        return "OrderDbModel{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", serverId='" + serverId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", gameUnion='" + gameUnion + '\'' +
                ", money=" + money +
                ", mark='" + mark + '\'' +
                ", commodity='" + commodity + '\'' +
                ", passThrough='" + passThrough + '\'' +
                ", supportExcess=" + supportExcess +
                ", channelId='" + channelId + '\'' +
                ", payable=" + payable +
                ", payId='" + payId + '\'' +
                ", couponId='" + couponId + '\'' +
                ", couponName='" + couponName + '\'' +
                ", couponAmount=" + couponAmount +
                ", createAt='" + createAt + '\'' +
                ", status=" + status +
                ", slices=" + slices +
                '}';
    }

    /**
     * A private subclass, so the record can only reach callers as a PayOrder.
     */
    private static class OrderDisplayModel extends PayOrder {
        public OrderDisplayModel(int money, String mark) {
            super(money, mark);
        }

        /**
         * Copies the identity, amount, coupon and commodity fields and turns the channel id into a
         * display name through Validator. gameName, gameUnion, passThrough, status and createAt
         * are not carried over.
         */
        static OrderDisplayModel convert(OrderRecord source) {
            OrderDisplayModel displayModel = new OrderDisplayModel(source.money, source.mark);

            displayModel.userId = source.userId;
            displayModel.userName = source.userName;
            displayModel.serverId = source.serverId;
            displayModel.channelName = Validator.toChannelName(source.channelId);
            displayModel.payable = source.payable;
            displayModel.payId = source.payId;

            displayModel.couponName = source.couponName;
            displayModel.couponAmount = source.couponAmount;

            displayModel.commodity = source.commodity;

            // Excess type and tip come from the current recharge session's channel config, so a
            // session must exist whenever a record is converted.
            PayItem payConfig = PayManager.getInstance().getRechargeSession().channelConfig;
            displayModel.excessType = payConfig.excessType;
            displayModel.excessTip = payConfig.excessTip;

            return displayModel;
        }
    }
}
