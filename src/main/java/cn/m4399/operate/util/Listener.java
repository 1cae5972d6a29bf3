/*
 * Base listener whose start, progress and finish hooks are no-ops to override.
 */
package cn.m4399.operate.util;

public class Listener<R> {
    public void onStart() {
    }

    public void onProgress(long... progress) {
    }

    public void onFinished(Result<R> result) {
    }
}
