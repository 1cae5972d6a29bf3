/*
 * Decides whether a recharge may start from the current recharge state: a present state with flag
 * false shows its description as a toast and fails with code 3; otherwise onStart gets success.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class StartGuard {

    public void checkAndStart(Activity activity, ResultCallback<Void> onStart) {
        StateInfo stateInfo = PayManager.getInstance().getRechargeInfo().state;

        // A missing state counts as allowed.
        if (stateInfo != null && !stateInfo.flag) {
            // The state forbids a recharge now: tell the reason and stop.
            ActivityUtils.showToast(stateInfo.defaultDesc);
            onStart.onResult(new Result<Void>(3, false, stateInfo.defaultDesc));
        } else {
            onStart.onResult(Result.SUCCESS);
        }
    }
}
