/*
 * Callback for a task that reports progress, completion and a final result.
 */
package cn.m4399.operate;

public interface StatusCallback {
    void onProgress(float percentage);

    void onFinish();

    void onResult(boolean success, String reason);
}
