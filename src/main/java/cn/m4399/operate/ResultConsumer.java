package cn.m4399.operate;

import cn.m4399.operate.util.Result;

/**
 * Takes the result at the end of a handler chain.
 */
public interface ResultConsumer<T> {
    void consume(Result<T> result);
}
