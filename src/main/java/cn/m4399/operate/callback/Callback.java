/*
 * Declares one no-argument completion hook, onFinish, for callers to implement.
 */
package cn.m4399.operate.callback;

public interface Callback {
    void onFinish();
}
