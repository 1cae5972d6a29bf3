package org.cocos2dx.javascript;

import android.util.Log;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.main.share.GameShare;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.video.record.container.RecordManager;

/**
 * The operate SDK's public calls that the game doesn't make, each made as the game makes its own
 * over AppActivity._activity. Not a test: the launcher runs them as script calls
 * (org.cocos2dx.javascript.SdkExample.recharge and so on).
 */
public class SdkExample {
    /** A recharge of 6 coins' worth: the recharge page. */
    public static void recharge() {
        PayManager.getInstance().recharge(AppActivity._activity, new PayOrder(6, "example-order", "60 coins"),
                (success, code, message) -> Log.d("SdkExample", "recharge: " + success + " " + code + " " + message));
    }

    /** The upgrade check, and its dialog for the version found. */
    public static void upgrade() {
        UpgradeManager.queryUpdate(result -> {
            Log.d("SdkExample", "upgrade: " + result);
            if (result.isSuccess()) {
                UpgradeManager.showUpdateDialog(result.getData(), null);
            }
        });
    }

    /** The record entry: the record menu, after a storage check. */
    public static void record() {
        RecordManager.getInstance().uploadPendingRecords(AppActivity._activity);
    }

    /** The game share sheet. */
    public static void share() {
        GameShare.show();
    }

    /** The VIP notices, on the server's schedule. */
    public static void vipNotice() {
        new VipNoticeManager().requestNotice(AppActivity._activity);
    }
}
