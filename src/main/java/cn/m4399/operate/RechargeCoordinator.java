/*
 * Keeps recharge data tied to the current account and resets it when the account changes. initUser
 * loads the configuration through accountHolder; on success refreshUser records the session id,
 * registers this object with SdkProvider and binds the user who is already logged in. After
 * that, update receives UserModel notifications and chooses between first binding, logout and
 * account switch. All three rewrite the shared per-user fields uid, orderHistory and historyLoader
 * and empty cache. loadStatus is separate: it fetches pay status and tips together and reports one
 * combined result.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.order.history.OrderInquiryQueue;
import cn.m4399.operate.recharge.status.PayStatusInfo;
import cn.m4399.operate.recharge.status.PayStatusRepo;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class RechargeCoordinator implements Observer {
    final AccountHolder accountHolder = new AccountHolder();
    final RechargeCache cache = new RechargeCache();
    final RechargeCache store = new RechargeCache();
    final PayTipsManager balance = new PayTipsManager();
    final RechargeCache userStore = new RechargeCache();
    final List<Coupon> coupons = new ArrayList<>();
    final PayStatusRepo statusStore = new PayStatusRepo();

    /**
     * Used only to build OrderInquiryQueue instances; while it is null, no history loader is
     * started on a bind or a switch.
     */
    private RechargeCallback session;
    private String uid;
    private String sessionId;
    OrderHistoryStore orderHistory;
    OrderInquiryQueue historyLoader;

    public RechargeCoordinator() {
    }

    private void onUidChanged(String uid) {
        // Update uid
        this.uid = uid;
        // Dereferences accountHolder.config, so this must run only after the configuration has
        // loaded, which the initUser path ensures by registering for updates only on success.
        orderHistory = new OrderHistoryStore(uid, accountHolder.config.orderOptions);

        // History loader
        if (session != null) {
            // The old queue is stopped before it is replaced, so only the new account's queue
            // keeps running.
            if (historyLoader != null) {
                historyLoader.stop();
            }
            historyLoader = new OrderInquiryQueue(session);
            historyLoader.start();
        }

        // Cached recharge data belongs to the previous account, so it is dropped on every switch.
        cache.clear();
    }

    private void refreshUser() {
        // Remember the session id
        sessionId = SdkProvider.getInstance().getSessionId();
        // update is this class's Observer callback, so later login, logout and account-switch
        // events arrive through this registration.
        SdkProvider.getInstance().addObserver(RechargeCoordinator.this);

        final UserModel user = SdkProvider.getInstance().getUser();
        // Bind with the user if already logged in
        if (user.isValid()) {
            bindUid(user.uid);
        }
    }

    void clearUser() {
        uid = null;
        orderHistory = null;

        if (historyLoader != null) {
            historyLoader.stop();
            historyLoader = null;
        }

        cache.clear();
    }

    RechargeConfig getConfig() {
        return accountHolder.config;
    }

    /**
     * Load status of pay before recharging
     *
     * @param callback pending callback
     */
    void loadStatus(final RechargeCallback callback) {
        // Completes once both results below have arrived
        final ResultJoiner wrapper = new ResultJoiner(2) {
            @Override
            public void onComplete(int code, String message) {
                callback.onChecked(code, message);
            }
        };
        // Clear previous status
        statusStore.clear();
        statusStore.loadStatus(new ResultCallback<PayStatusInfo>() {
            @Override
            public void onResult(Result<PayStatusInfo> result) {
                wrapper.collect(result);
            }
        });
        balance.requestTips(new ResultCallback<PayTipsManager.PayTips>() {
            @Override
            public void onResult(Result<PayTipsManager.PayTips> result) {
                wrapper.collect(result);
            }
        });
    }

    void bindUid(String uid) {
        // Update uid
        this.uid = uid;
        orderHistory = new OrderHistoryStore(uid, accountHolder.config.orderOptions);

        // History loader
        if (session != null) {
            if (historyLoader != null) {
                historyLoader.stop();
            }
            historyLoader = new OrderInquiryQueue(session);
            historyLoader.start();
        }

        cache.clear();
    }

    boolean isReady() {
        RechargeConfig config = accountHolder.config;
        // True only when a configuration has loaded and it is not the default one.
        return config != null && !config.isDefault();
    }

    void setCallback(RechargeCallback callback) {
        session = callback;
    }

    void initUser(final RechargeCallback callback) {
        // Init configuration
        accountHolder.loadConfig(new ResultCallback<RechargeConfig>() {
            @Override
            public void onResult(Result<RechargeConfig> result) {
                if (result.isSuccess()) {
                    refreshUser();
                }
                callback.onChecked(result.getCode(), result.getMessage());
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;

            // Example: with uid "a", a notification for "b" switches accounts, one for "a" changes
            // nothing, and one with an empty uid clears the user.
            if (uid == null && !TextUtils.isEmpty(user.uid)) {
                // First binding with the current user
                bindUid(user.uid);
            } else if (TextUtils.isEmpty(user.uid)) {
                // Logged out
                clearUser();
            } else if (!TextUtils.equals(user.uid, uid)) {
                // Switched to another account
                onUidChanged(user.uid);
            }
        }
    }
}
