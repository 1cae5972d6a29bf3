package cn.m4399.operate;

import cn.m4399.operate.util.ResultCallback;

/**
 * Loads the data of a LoadPresenter and answers with its result.
 */
public interface DataLoader<T> {
    void load(ResultCallback<T> callback);
}
