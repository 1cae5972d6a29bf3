/*
 * Processes a Result and reports the outcome to a listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Result;

public interface ResultHandler<T> {
    void handleResult(Result<T> result, ResultListener2<T> listener);
}
