/*
 * Runs one Result through an ordered list of handlers made with Builder. handle starts at index 0,
 * and a handler moves the chain on only by calling the listener it gets, possibly with a new
 * result. A handler that never calls its listener stops the chain there.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a result to each ResultHandler in turn; a handler passes it on through its listener.
 */
public class HandlerChain<T> {
    private final List<ResultHandler<T>> handlers;

    private HandlerChain(List<ResultHandler<T>> handlers) {
        this.handlers = handlers;
    }

    public void handle(Result<T> result) {
        handle(0, result);
    }

    private void handle(final int index, Result<T> result) {
        // Past the last handler the result is dropped; with three handlers, the last one's
        // listener asks for index 3, which fails this check.
        if (index < handlers.size()) {
            handlers.get(index).handleResult(result, new ResultListener2<T>() {
                @Override
                public void onResult(Result<T> next) {
                    handle(index + 1, next);
                }
            });
        }
    }

    public static class Builder<T> {
        private final List<ResultHandler<T>> handlers = new ArrayList<>();

        public Builder<T> add(ResultHandler<T> handler) {
            handlers.add(handler);
            return this;
        }

        public HandlerChain<T> build() {
            return new HandlerChain<>(handlers);
        }
    }
}
