package cn.m4399.operate;

/**
 * A task's callbacks, each doing nothing unless overridden: as a ProgressListener the end arrives
 * in onFinish; a CallbackTask reports progress from 0 to 1, then success or failure.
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

    public void onProgress(float progress) {
    }

    public void onSuccess(T result) {
    }

    public void onFailure(Throwable e) {
    }
}
