/*
 * Stores the given config in SdkHolder and then starts its login; the completion callback fires on
 * any state change, whether or not it reports success.
 */
package cn.m4399.operate;

import android.app.Activity;

public class ConsentLauncher {

    public interface ConsentResultHandler {
        boolean handle(ConsentResult result);
    }

    public static void start(Activity activity, OperateConfig config, CompletionCallback callback) {
        SdkHolder.getInstance().setConfig(config);
        SdkHolder.getInstance().login(activity, new BaseListener() {
            @Override
            public void onStateChanged(boolean isSuccess, StatusInfo info) {
                callback.onComplete();
            }
        });
    }
}
