/*
 * Routes a recharge status check to a RechargeCallback in three ways. DelegatingQuery only
 * registers the callback on the shared PayManager held in manager. FailingQuery registers it too,
 * then calls it back at once with code 3 and the current pay order. DirectQuery requests pay tips
 * and forwards the result to the callback.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayTipsManager;
import cn.m4399.operate.RechargeCallback;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class RechargeStatusQuery {
    private static final PayManager manager = PayManager.getInstance();

    static class DelegatingQuery {

        public void dispatch(RechargeCallback callback) {
            manager.setCallback(callback);
        }
    }

    static class FailingQuery extends DelegatingQuery {
        @Override
        public void dispatch(RechargeCallback cb) {
            // Registers like its parent, then tells at once that the order could not be queried.
            super.dispatch(cb);
            cb.onChecked(3, String.valueOf(PayManager.getInstance().getPayOrder()));
        }
    }

    static class DirectQuery {

        public void queryStatus(final RechargeCallback callback) {
            manager.getProductInfo().requestTips(new ResultCallback<PayTipsManager.PayTips>() {
                @Override
                public void onResult(Result<PayTipsManager.PayTips> res) {
                    // The result's code and message are passed to the callback unchanged, whatever
                    // the request returned.
                    callback.onChecked(res.getCode(), res.getMessage());
                }
            });
        }
    }

}
