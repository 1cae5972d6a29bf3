package cn.m4399.operate;

import cn.m4399.operate.util.Result;

/**
 * Waits for a number of results, then completes once: with the first failure's code and message,
 * or with success when all succeeded.
 */
public abstract class ResultJoiner {
    private int remaining;
    private Result<?> failure;

    public ResultJoiner(int count) {
        remaining = count;
    }

    public abstract void onComplete(int code, String message);

    public synchronized void collect(Result<?> result) {
        if (!result.isSuccess() && failure == null) {
            failure = result;
        }
        if (--remaining == 0) {
            Result<?> r = failure == null ? Result.SUCCESS : failure;
            onComplete(r.getCode(), r.getMessage());
        }
    }
}
