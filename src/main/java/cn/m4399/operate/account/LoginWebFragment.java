package cn.m4399.operate.account;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

/**
 * The web login page. When the page is done it goes to an address holding the refresh token and
 * uid; that address is caught here and the login ends as the game box one does, through the risk
 * check the server may ask for (the quick login's). Closing the page first ends the login as cancelled.
 */
public class LoginWebFragment extends HtmlFragment {
    private boolean answered;

    @Override
    protected UrlInterceptor[] createPlugins() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean shouldIntercept(String url) {
                return url != null && url.contains("refresh_token=");
            }

            public boolean accept(String url) {
                return shouldIntercept(url);
            }

            @Override
            public boolean intercept(WebView host, String url) {
                loginByRedirect(Uri.parse(url));
                return true;
            }
        }};
    }

    private void loginByRedirect(final Uri uri) {
        answered = true;
        String type = uri.getQueryParameter("account_type");
        PrefUtil.putString("key_login_type", TextUtils.isEmpty(type) ? "4399" : type);
        SdkProvider.getInstance().refreshWithToken(uri.getQueryParameter("refresh_token"),
                uri.getQueryParameter("uid"), "", new ResultCallback<LoginResult>() {
                    @Override
                    public void onResult(Result<LoginResult> r) {
                        // The page closes first: what the login shows, a risk check too, goes over the game, not over it.
                        closeActivity();
                        if (r.isSuccess()) {
                            new LoginVerifier().checkVerification(LoginManager.getInstance().getActivity(), r,
                                    uri.getQueryParameter("refresh_token"), uri.getQueryParameter("uid"));
                        } else {
                            LoginManager.getInstance().handleLoginResult(r);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!answered) {
            answered = true;
            LoginManager.getInstance().handleLoginResult(new Result<LoginResult>(18, false,
                    ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        }
    }
}
