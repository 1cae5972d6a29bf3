/*
 * Static predicates that sort a Result<PopupConfig> by its status code, so callers can tell apart
 * login success, a locked account, binding success, the cases needing a fallback, and whether a
 * prompt widget is present.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.util.Result;

public class ResultChecker {
    public static void check() {
        LoginManager.getInstance().ensurePhoneBound();
    }

    public static boolean isAccountLocked(Result<PopupConfig> result) {
        return result.getCode() == 203;
    }

    public static boolean isLoginOk(Result<PopupConfig> result) {
        final int code = result.getCode();
        return code == 100 || code == 200;
    }

    public static boolean shouldFallback(Result<PopupConfig> result) {
        final int code = result.getCode();
        // A failed result always falls back, and so do 401–403 whatever isSuccess says.
        return !result.isSuccess()
                || code == 401 || code == 402 || code == 403;
    }

    public static boolean isBindSuccess(Result<PopupConfig> result) {
        final int code = result.getCode();
        return code == 100 || code == 200 || code == 201 || code == 202;
    }

    public static boolean hasPrompt(Result<PopupConfig> result) {
        // getData() must be non-null, otherwise the field access throws.
        return result.getData().widget != null;
    }
}
