package cn.m4399.operate;

/**
 * A ProgressListener whose steps do nothing unless overridden; the end arrives in onFinish.
 */
public abstract class TaskCallback<T> implements ProgressListener<T> {
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(long... values) {
    }

    @Override
    public final void onFinished(int code, String msg, T data) {
        onFinish(code, msg, data);
    }

    public void onFinish(int code, String msg, T data) {
    }
}
