/*
 * Starts the pad purchase gate and wraps the intents CheckFragment sends to the game box app.
 * startCheck records the game's package and, when the check is enabled in config, stores the
 * caller's callback and opens CheckFragment in OperateActivity. Otherwise it reports success at
 * once. The package and callback are static fields read later by CheckFragment and
 * PlayTimeReporter, so startCheck must run before any of them.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class PadCheckLauncher {
    /**
     * Set on every startCheck call from the app id and used in the deep link, the paid-check extra
     * and the play-time report.
     */
    static String gamePackage;
    /**
     * Called only from CheckFragment's success animation; a failed check never calls it.
     */
    static ResultCallback<Void> callback;

    public static void startCheck(Activity activity, ResultCallback<Void> callback) {
        // Must be set before isReady, which returns false while it is null.
        gamePackage = AppUtils.getAppId();
        if (PadCheckLauncher.isReady()) {
            PadCheckLauncher.callback = callback;

            AbsActivity.newBuilder(activity, OperateActivity.class)
                    .setEntryFragment(CheckFragment.class)
                    .start();
        } else {
            // Check is not required, just approve it.
            callback.onResult(Result.SUCCESS);
        }
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackage));
        context.startActivity(intent);
    }

    static void startPaidCheck(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        if (!SdkHolder.getInstance().getConfig().isPortrait()
                && AppUtils.getGameCenterVersionName()
                        .compareTo("6.3.0.37")
                        >= 0) {
            intent.putExtra("orientation", 0);
        }
        fragment.startActivityForResult(intent, 2);
    }

    public static boolean isReady() {
        return gamePackage != null && SdkProvider.getInstance().getConfig().padCheck.enabled;
    }

    static void openLoginRouter(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }
}
