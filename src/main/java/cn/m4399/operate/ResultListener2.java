/*
 * Callback interface that receives one Result of type T through onResult.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Result;

public interface ResultListener2<T> {
    void onResult(Result<T> result);
}
