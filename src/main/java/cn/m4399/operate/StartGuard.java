package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class StartGuard {

    public void checkAndStart(Activity activity, ResultCallback<Void> onStart) {
        StateInfo stateInfo = PayManager.getInstance().getRechargeInfo().state;

        if (stateInfo != null && !stateInfo.flag) {
            PayManager.getInstance().getPayOrder();
            throw null;
        } else {
            onStart.onResult(Result.SUCCESS);
        }
    }
}
