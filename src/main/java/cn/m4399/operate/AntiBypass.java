package cn.m4399.operate;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/** Decides whether a failed anti-addiction check lets the game go on (the check is switched off); remembers the last answer. */
public final class AntiBypass {
    private static boolean bypassed;

    public static void resolve(boolean bypass, ResultCallback<Boolean> callback) {
        bypassed = bypass;
        callback.onResult(new Result<>(Result.SUCCESS, bypass));
    }

    public static boolean isBypassed() {
        return bypassed;
    }
}
