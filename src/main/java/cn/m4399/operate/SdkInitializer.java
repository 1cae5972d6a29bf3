package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

/**
 * Starts the SDK for the game: the support library with the SDK's options (its crash handler
 * with them), the top activity tracking, then SdkProvider.initSdk and the start gates
 * (ActivityGate, EaActivationHandler) its conf asks for. The game's listener is told once the start
 * ends; a start that succeeded then checks the host app's packaging (SdkLint), a start that failed
 * (the user chose Quit) ends the game, except in cloud mode.
 */
public class SdkInitializer {
    private static boolean inited;

    public static void start(final Activity activity, final OperateConfig config) {
        inited = false;
        Support.setLogTag(SdkProvider.moduleName, config.isDebugEnabled() ? "debug" : "release");
        Support.Options options = new Support.Options(activity.getApplicationContext())
                .setAppId(config.getGameKey())
                .setSdkName(SdkProvider.moduleName)
                .setSdkVersion(SdkProvider.getSdkVersion())
                .setSdkBuildType(config.isDebugEnabled() ? "debug" : "release")
                .setAuthority(SdkProvider.moduleName)
                .setUploadCrash(true);
        options.debuggable = config.isDebugEnabled();
        Support.init(options);
        Support.setStringProvider(SdkProvider.getInstance());
        activity.getApplication().registerActivityLifecycleCallbacks(new TopActivityTracker());

        final ResultCallback<Void> started = new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                inited = result.isSuccess();
                Log.i(SdkProvider.moduleName, "SDK start ended: " + result);
                SdkHolder.StatusListener listener = SdkHolder.getInstance().getListener();
                if (listener != null) {
                    listener.onStateChanged(inited, SdkProvider.getInstance().getUser().toUser());
                }
                if (inited) {
                    new SdkLint(activity, config.isDebugEnabled(), SdkProvider.getInstance().getConfig().sdkCheck).runChecks(activity);
                }
                if (!inited && !config.isForCloud()) {
                    AppUtils.exitApp(activity);
                }
            }
        };
        SdkProvider.getInstance().initSdk(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess()) {
                    started.onResult(result);
                    return;
                }
                // The start gates of the server's conf: the game's protocol, then the early-access key.
                ActivityGate.checkAndRun(activity, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> agreed) {
                        if (agreed.isSuccess() && SdkProvider.getInstance().getConfig().activation.enabled) {
                            new EaActivationHandler(activity, started).start();
                        } else {
                            started.onResult(agreed);
                        }
                    }
                });
            }
        });
    }

    public static boolean isInited() {
        return inited;
    }

    /**
     * Keeps SdkProvider's top activity: the one last started or resumed. An activity coming back
     * starts before the one it uncovers has gone, so its start listeners see it on top.
     */
    private static class TopActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { SdkProvider.getInstance().attachActivity(a); }
        @Override public void onActivityResumed(Activity a) { SdkProvider.getInstance().attachActivity(a); }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
