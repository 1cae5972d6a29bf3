/*
 * Links a DataLoader to a HandlerChain. Each load asks the loader again, and every result it
 * answers goes through the chain from its first handler.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Loads data with its DataLoader and runs each result through the chain the subclass builds.
 */
public abstract class LoadPresenter<T> {
    protected final Activity activity;
    private final DataLoader<T> dataLoader;
    private HandlerChain<T> chain;

    public LoadPresenter(Activity activity, DataLoader<T> dataLoader) {
        this.activity = activity;
        this.dataLoader = dataLoader;
    }

    protected abstract HandlerChain<T> createChain();

    public void load() {
        // createChain runs only on the first load, not in the constructor; later loads reuse the
        // same chain.
        if (chain == null) {
            chain = createChain();
        }
        dataLoader.load(new ResultCallback<T>() {
            @Override
            public void onResult(Result<T> result) {
                chain.handle(result);
            }
        });
    }
}
