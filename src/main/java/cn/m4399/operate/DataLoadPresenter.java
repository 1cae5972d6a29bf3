/*
 * Runs a data load whose result passes through a two-step handler chain: first a network error
 * dialog that can retry by calling load again, then an adapter that hands the Result to the
 * supplied callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.retry.NetworkErrorDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class DataLoadPresenter<T> extends LoadPresenter<T> {

    private final ResultCallback<T> resultCallback;

    public DataLoadPresenter(Activity context, DataLoader<T> dataLoader, ResultCallback<T> callback) {
        super(context, dataLoader);
        resultCallback = callback;
    }

    /**
     * The binder is added before the listener, so the error dialog handler sits ahead of the
     * callback in the chain.
     */
    @Override
    protected HandlerChain<T> createChain() {
        return new HandlerChain.Builder<T>()
                .add(createBinder())
                .add(createListener())
                .build();
    }

    protected ResultHandler<T> createListener() {
        return new ResponseAdapter<>(new ResultConsumer<T>() {
            @Override
            public void consume(Result<T> result) {
                resultCallback.onResult(result);
            }
        });
    }

    protected ResultHandler<T> createBinder() {
        return new NetworkErrorDialog<>(activity, new RetryAction() {
            @Override
            public void retry() {
                load();
            }
        });
    }
}
