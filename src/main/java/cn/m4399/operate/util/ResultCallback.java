/*
 * Delivers one typed Result to the caller through onResult.
 */
package cn.m4399.operate.util;

public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
