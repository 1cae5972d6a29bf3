/*
 * Keeps pay orders in a local SQLite table keyed by payId and scoped to one uid. save records an
 * order or changes its status. getPendingOrders reads the unpaid orders younger than the lifetime,
 * newest first. checkAbnormalOrders sends each pending order to inquire, writes changed statuses
 * back through update and counts the paid answers. The inquiry queue and the pay page also call
 * the static inquire.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;

/**
 * The orders one user made on this device, kept for the order lifetime (hours) of the recharge
 * configuration. Orders not paid (status other than 0) are the pending ones the history and the
 * inquiry queue ask the server about.
 */
public class OrderHistoryStore {
    public interface ResultCallback {
        void onResult(int recordsFound);
    }

    private static final String TABLE = "orders";
    private final String uid;
    private final int lifetimeHours;
    /**
     * Schema version 1; payId is the primary key, so one row holds each order, and createAt stores
     * epoch milliseconds as text.
     */
    private final SQLiteOpenHelper helper = new SQLiteOpenHelper(Support.getContext(), "m4399_ope_orders.db", null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (payId TEXT PRIMARY KEY, userId TEXT, userName TEXT, serverId TEXT,"
                    + " gameName TEXT, gameUnion TEXT, money INTEGER, mark TEXT, commodity TEXT, passThrough TEXT,"
                    + " supportExcess INTEGER, channelId TEXT, payable INTEGER, couponId TEXT, couponName TEXT,"
                    + " couponAmount INTEGER, createAt TEXT, status INTEGER, deliverState INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    };

    /**
     * orderOptions is taken as the lifetime in hours that getPendingOrders looks back over.
     */
    public OrderHistoryStore(String uid, int orderOptions) {
        this.uid = uid;
        this.lifetimeHours = orderOptions;
    }

    /**
     * Records the order with its status, or updates the status of an order already recorded.
     */
    public void save(PayOrder order, int status) {
        ContentValues values = new ContentValues();
        values.put("payId", order.payId);
        values.put("userId", uid);
        values.put("userName", order.userName);
        values.put("serverId", order.serverId);
        values.put("money", order.money);
        values.put("mark", order.mark);
        values.put("commodity", order.commodity);
        values.put("channelId", order.channelId);
        values.put("payable", order.payable);
        values.put("couponId", order.couponId);
        values.put("couponName", order.couponName);
        values.put("couponAmount", order.couponAmount);
        values.put("createAt", String.valueOf(System.currentTimeMillis()));
        values.put("status", status);
        SQLiteDatabase db = helper.getWritableDatabase();
        // An order already stored gets only its new status; its other columns, createAt included,
        // keep the values of its first save. Only when no row matched does the full row go in,
        // stamped with the current time.
        if (db.update(TABLE, statusOf(status), "payId = ?", new String[]{order.payId}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    void update(String payId, int status) {
        helper.getWritableDatabase().update(TABLE, statusOf(status), "payId = ?", new String[]{payId});
    }

    private static ContentValues statusOf(int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return values;
    }

    public OrderRecord[] getPendingOrders() {
        // The int hours are multiplied by a long, so the product cannot overflow int: 24 hours
        // gives 86,400,000 ms, and an order counts only if it was created after now minus that.
        long since = System.currentTimeMillis() - lifetimeHours * 3600_000L;
        List<OrderRecord> records = new ArrayList<>();
        // createAt is cast to an integer so the age test compares numbers, not text.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null,
                "userId = ? AND status != 0 AND CAST(createAt AS INTEGER) > ?",
                new String[]{uid, String.valueOf(since)}, null, null, "createAt DESC");
        // The cursor is closed even if building a record throws.
        try {
            while (cursor.moveToNext()) {
                records.add(OrderRecord.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return records.toArray(new OrderRecord[0]);
    }

    /**
     * Asks the server about every pending order, records the answers, and tells how many were
     * found paid.
     */
    public void checkAbnormalOrders(final ResultCallback callback) {
        final OrderRecord[] pending = getPendingOrders();
        // counts[0] is the number of answers still awaited and counts[1] the number of orders
        // found paid; an array lets the callbacks change them.
        final int[] counts = {pending.length, 0};
        if (pending.length == 0) {
            // With nothing pending the callback is still posted to the main looper rather than
            // called inline, so it arrives after this method returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(0);
                }
            });
            return;
        }
        for (final OrderRecord record : pending) {
            inquire(record.payId, new cn.m4399.operate.util.ResultCallback<Integer>() {
                @Override
                public void onResult(Result<Integer> result) {
                    // Only a successful answer that differs from the stored status is written. A
                    // failed answer still counts down, so the callback fires once, after the last
                    // reply. Example: three pending orders answered paid, unchanged and failed
                    // give one update and onResult(1).
                    if (result.isSuccess() && result.getData() != record.status) {
                        update(record.payId, result.getData());
                        counts[1] += result.getData() == 0 ? 1 : 0;
                    }
                    if (--counts[0] == 0) {
                        callback.onResult(counts[1]);
                    }
                }
            });
        }
    }

    /**
     * The server's status of one order, as a PayStatus code.
     */
    public static void inquire(String payId, final cn.m4399.operate.util.ResultCallback<Integer> callback) {
        java.util.Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("order_id", String.valueOf(payId));
        RequestBuilder.post().setUrl("https://m.api.example/openapiv2/pay-inquiry.html")
                .enableLogging(PayManager.LOG).addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new cn.m4399.operate.util.ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        // A failed request, or a reply without "status", is passed on as a result
                        // built from the network result; otherwise the status int is the data,
                        // with the reply's message.
                        JSONObject json = result.isSuccess() ? result.getData().getJson() : null;
                        callback.onResult(json == null || !json.has("status") ? new Result<Integer>(result)
                                : new Result<>(0, true, json.optString("message"), json.optInt("status")));
                    }
                });
    }
}
