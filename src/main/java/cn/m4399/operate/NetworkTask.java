package cn.m4399.operate;

import cn.m4399.operate.util.ResultCallback;

/**
 * One request that TaskRunner sends; it answers through the callback.
 */
public interface NetworkTask<T> {
    void request(ResultCallback<T> callback);
}
