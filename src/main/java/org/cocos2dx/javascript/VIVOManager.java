/*
 * Starts the operate SDK and opens its login flow for the game's activity, AppActivity._activity.
 * initSdk builds the SDK configuration from the game key and starts it through ConsentLauncher,
 * which reports back in onComplete. login hands the account flow to AccountHelper and only logs
 * what comes back.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import cn.m4399.operate.CompletionCallback;
import cn.m4399.operate.ConsentLauncher;
import cn.m4399.operate.OperateBootstrap;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class VIVOManager {
    private static final boolean debug = false;
    private static final boolean PRIVACY_EXIT = true;

    public static void initSdk() {
        OperateConfig config = new OperateConfig.OperateConfigBuilder(AppActivity._activity)
                .setGameKey(AppConfig.APP_ID) // 4399开放平台对应的游戏key；
                .setOrientation(0)
                .build();
        // The config reaches the SDK only through this consent launch; completion logs
        // OperateBootstrap.isInited() so the log shows whether startup actually took effect.
        ConsentLauncher.start(AppActivity._activity, config, new CompletionCallback() {
            @Override
            public void onComplete() {
                Log.d("VIVOManager", "operate SDK start finished, inited: " + OperateBootstrap.isInited());
            }
        });
    }

    public static void login(){
        // The result is only written to the log; nothing is passed back to the script side.
        AccountHelper.loginWithCallback(AppActivity._activity, 0, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                Log.d("VIVOManager", "login: " + result);
            }
        });
    }
}
