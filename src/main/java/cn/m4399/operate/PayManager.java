/*
 * Coordinates one recharge at a time for the whole process through one shared instance. recharge
 * stores the order and the game's listener and marks the payment pending, then checks the user,
 * loads the recharge setup if needed, passes a start guard and opens the recharge page. The
 * outcome is recorded with setPayResult, and the payment is ended by completePayment, cancelPay,
 * finishPayment or notifyResult. pending and payCallback are shared state: whichever ending runs
 * first clears them, so later endings reach no listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.status.PayStatusRepo;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

public class PayManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final PayManager instance = new PayManager();
    public static final Logger2 LOG = LoggerFactory.get("Pay");

    private boolean debugMode;

    private final RechargeCoordinator rechargeManager;
    private final LoginStateHolder couponManager;
    private PayOrder payOrder;
    private PayStatus payResult;

    private boolean pending;
    private OperateCallbacks.PayResultListener payCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PayManager() {
        rechargeManager = new RechargeCoordinator();
        couponManager = new LoginStateHolder();
    }

    public static PayManager getInstance() {
        return instance;
    }

    public PayConfig getRechargeSession() {
        return rechargeManager.getConfig().session;
    }

    /**
     * The recharge the SDK offers the game: checks the user, loads the recharge configuration
     * when needed, passes the start guard, then opens the recharge page. The listener hears the
     * end of this recharge once.
     */
    public void recharge(final Activity activity, PayOrder order, OperateCallbacks.PayResultListener listener) {
        // All four fields are set together under the instance lock, which notifyResult and
        // completePayment also take, so an ending never sees a half-updated payment. A new call
        // replaces the earlier listener.
        synchronized (this) {
            payOrder = order;
            payCallback = listener;
            payResult = null;
            pending = true;
        }
        UserInfoChecker.checkUserInfo(new RechargeCallback() {
            @Override
            public void onChecked(int code, String message) {
                // A nonzero check code ends the recharge as a failure with code 3 and the
                // checker's message.
                if (code != 0) {
                    notifyResult(new Result<Void>(3, false, message));
                } else if (rechargeManager.isReady()) {
                    startRecharge(activity);
                } else {
                    // Loads the user's recharge setup, then checks readiness again instead of
                    // relying on the returned code.
                    rechargeManager.initUser(new RechargeCallback() {
                        @Override
                        public void onChecked(int code, String message) {
                            if (rechargeManager.isReady()) {
                                startRecharge(activity);
                            } else {
                                notifyResult(new Result<Void>(3, false, message));
                            }
                        }
                    });
                }
            }
        });
    }

    private void startRecharge(final Activity activity) {
        // When the guard fails, the guard's own result goes to the listener. When it passes,
        // nothing is reported yet and the recharge page takes over.
        new StartGuard().checkAndStart(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    RechargeActivity.start(activity);
                } else {
                    notifyResult(result);
                }
            }
        });
    }

    public void loadStatus(RechargeCallback callback) {
        rechargeManager.loadStatus(callback);
    }

    public void setPayResult(PayStatus payResult) {
        this.payResult = payResult;
    }

    /**
     * Shows the toast, reports a failure with code 3 carrying the message resource, and closes the
     * activity only if it is still alive.
     */
    public void finishPayment(FragmentActivity activity, int messageRes) {
        ActivityUtils.showToastRes(messageRes);
        notifyResult(new Result<Void>(3, false, messageRes));
        if(Checks.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    public void setCallback(RechargeCallback callback) {
        rechargeManager.setCallback(callback);
    }

    /**
     * Reports at most once per recharge: the listener is cleared after use, and pending drops even
     * when no listener was set.
     */
    synchronized void notifyResult(final Result<Void> r) {
        LOG.debug("+++++++++++++++++>>>>>: {0}, {1}, {2}", pending, payOrder,
                r, (payCallback == null));

        if (pending && payCallback != null) {
            payCallback.onPayFinished(r.isSuccess(), r.getCode(), r.getMessage());
            payCallback = null;
        }

        pending = false;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Returns true after handling a broken state: it shows a toast, records status 5 with the
     * message as its tip, and closes the activity. The fixed text is used when no context is
     * available.
     */
    public boolean checkBrokenState(FragmentActivity activity) {
        if(isBroken()) {
            String message;

            Context ctx = Support.getContext();
            if(ctx != null) {
                message = ctx.getString(ResUtils.getStringId("m4399_error_broken_state"));
            } else {
                message = "Acme sdk: state broken";
            }
            ActivityUtils.showToast(message);
            payResult = new PayStatus(5).setTip(message);
            if(Checks.isActivityAlive(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Records a cancel status 1, reports it through completePayment, then clears the result. Does
     * nothing once the payment has ended.
     */
    public void cancelPay() {
        if(pending) {
            payResult = new PayStatus(1)
                    .setDetailsRes(ResUtils.getStringId("m4399_ope_pay_status_cancelled_details"));
            completePayment();
            pending = false;
            payResult = null;
        }
    }

    public OrderHistoryStore getOrderHistory() {
        // Reads the history under the coordinator's own lock.
        synchronized (rechargeManager) {
            return rechargeManager.orderHistory;
        }
    }

    public void resetState() {
        rechargeManager.clearUser();
    }

    public boolean canUseCoupon() {
        // Requires both the session's test switch and an idle coupon manager.
        return getRechargeSession().bzTestSwitched && couponManager.isIdle();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Broken when any one holds: the app context is not ready, there is no order, the user is not
     * valid, or the recharge setup is not ready.
     */
    public boolean isBroken() {
        SdkProvider p = SdkProvider.getInstance();
        return !p.isAppContextReady() ||
                payOrder == null ||
                !p.getUser().isValid() ||
                !rechargeManager.isReady();
    }

    public PayOrder getPayOrder() {
        return payOrder;
    }

    public RechargeConfig getRechargeInfo() {
        return rechargeManager.getConfig();
    }

    public PayStatusRepo getRechargeStatus() {
        return rechargeManager.statusStore;
    }

    public PayStatus getPayResult() {
        // Never returns null: with no recorded result, it gives a new status 9 with the
        // failed-details text.
        return payResult == null ?
                new PayStatus(9)
                        .setDetailsRes(ResUtils.getStringId("m4399_ope_pay_status_failed_details_null")) :
                payResult;
    }

    public PayTipsManager getProductInfo() {
        return rechargeManager.balance;
    }

    public List<Coupon> getCoupons() {
        return rechargeManager.coupons;
    }

    /**
     * Reads payResult directly, so a result must be set before this runs while a payment is
     * pending; cancelPay sets one itself.
     */
    public synchronized void completePayment() {
        LOG.debug("*****************>>>>>: {0}, {1}, {2}, {3}",
                pending, payOrder, payResult, (payCallback == null));

        if (pending) {
            if(!payResult.isSuccessCode()) {
                // The unfinished order stays in the history, where the inquiry finds it later.
                OrderHistoryStore history = getOrderHistory();
                if (history != null && payOrder != null && payOrder.payId != null) {
                    history.save(payOrder, payResult.code);
                }
            }
            if(payResult.isSuccessCode()) {
                // The pay status (VIP score, coupons) changed with this payment.
                rechargeManager.statusStore.clear();
            }
            // Passes the status code and details, and success is judged by the status code.
            if (payCallback != null) {
                payCallback.onPayFinished(payResult.isSuccessCode(), payResult.code, payResult.details);
                payCallback = null;
            }

            pending = false;
        }
    }
}
