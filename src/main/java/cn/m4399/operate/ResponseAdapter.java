/*
 * Adapts a ResultConsumer to ResultHandler by passing every result straight to the consumer; the
 * router argument is ignored.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Result;

public class ResponseAdapter<T> implements ResultHandler<T> {
    private final ResultConsumer<T> callback;

    public ResponseAdapter(ResultConsumer<T> callback) {
        this.callback = callback;
    }

    @Override
    public void handleResult(Result<T> result, ResultListener2<T> router) {
        callback.consume(result);
    }
}
