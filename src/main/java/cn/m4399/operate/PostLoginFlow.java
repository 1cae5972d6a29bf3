package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * The steps after a login: the exclusive-game check (ActivationPresenter) when the conf enables it,
 * then the phone binding page, when the login answer asked for one. The login
 * goes on at once; the page stays over the game until the user closes it.
 */
public class PostLoginFlow {
    private static final PostLoginFlow INSTANCE = new PostLoginFlow();
    private String bindUrl;

    public static PostLoginFlow getInstance() {
        return INSTANCE;
    }

    public void setBindUrl(String url) {
        bindUrl = url;
    }

    public void start(final Activity activity, final ResultCallback<Void> callback) {
        // The exclusive-game check, when the conf asks for it, comes first: a refused login goes no
        // further.
        if (SdkProvider.getInstance().getConfig().activationConfig.enabled) {
            new ActivationPresenter(activity, new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        openBindPage(activity);
                    }
                    callback.onResult(result);
                }
            }).start();
            return;
        }
        openBindPage(activity);
        callback.onResult(Result.SUCCESS);
    }

    private void openBindPage(Activity activity) {
        if (!TextUtils.isEmpty(bindUrl)) {
            HtmlFragment.builder().setUrl(bindUrl)
                    .startWithTheme(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
            bindUrl = null;
        }
    }
}
