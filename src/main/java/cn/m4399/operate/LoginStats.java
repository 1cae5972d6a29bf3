package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.carrier.AccountManager;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import org.json.JSONArray;

/**
 * What the one-key login page shows (the privacy title, the apps whose agreements it lists, whether
 * the box starts checked) and when it was last shown. prefetch runs the carrier's pre-login, so the
 * page can open at once; the result holds the two other login pages the page links to (empty when
 * none is known, and then the links do nothing).
 */
public class LoginStats {
    private final JSONArray appList = new JSONArray();
    private String titleText = "";
    private boolean autoCheck;
    private long shownAt;

    public JSONArray getAppList() {
        return appList;
    }

    public String getTitleText() {
        return titleText;
    }

    public boolean isAutoCheck() {
        return autoCheck;
    }

    public void onPageShown(Activity activity) {
        shownAt = System.currentTimeMillis();
    }

    public void recordResume(Activity activity) {
        onPageShown(activity);
    }

    public void prefetch(final ResultCallback<PrefetchResult> callback, int timeout) {
        AccountManager.getInstance().login(new AccountInfo() {
            @Override
            public void onResult(long code, String message) {
                callback.onResult(new Result<>((int) code, code == 0, message, new PrefetchResult()));
            }
        });
    }

    public static class PrefetchResult {
        public String primaryUrl = "";
        public String secondaryUrl = "";
    }
}
