/*
 * Single-method callback that signals an operation has finished, passing no result.
 */
package cn.m4399.operate;

public interface FinishCallback {

    void onFinish();
}
