package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The recharge page: hosts the pay-status fragment, which shows the order, the inquiry or the
 * result. Leaving it before any result cancels the payment.
 */
public class RechargeActivity extends AbsActivity {

    public static void start(Activity activity) {
        AbsActivity.newBuilder(activity, RechargeActivity.class).setEntryFragment(PayStatusFragment.class).start();
    }

    @Override
    public void finish() {
        // Without a result yet, leaving cancels; otherwise the page's own finish completes the
        // payment with the result it holds.
        if (PayManager.getInstance().getPayResult().code == 9) {
            PayManager.getInstance().cancelPay();
        }
        super.finish();
    }
}
