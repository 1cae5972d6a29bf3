package org.cocos2dx.javascript;

import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.a_2;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.d;
import cn.m4399.operate.g;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class VIVOManager {
    private static final boolean debug = false;
    private static final boolean PRIVACY_EXIT = true;

    public static void initSdk() {
        // Reads AppActivity._activity and AppConfig.APP_ID when called, so both must be set before
        // initSdk runs.
        d config = new d.a_2(AppActivity._activity)
                .d(AppConfig.APP_ID) // 4399开放平台对应的游戏key；
                .e(0)
                .c();
        g.a(AppActivity._activity, config, new a_2() {
            @Override
            public void a() {
            }
        });
    }

    public static void login(){
        AccountHelper.loginWithCallback(AppActivity._activity, 0, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                SdkHolder.getInstance().getListener().onLogin(result.isSuccess(),
                        result.isSuccess() ? result.getData().toUser() : new StatusInfo());
            }
        });
    }
}
