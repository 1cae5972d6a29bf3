/*
 * Runs a task's work and reports its lifecycle on the main thread. execute hands the task and its
 * callback to a TaskExecutor. runWithCallbacks runs doInBackground on whichever thread calls it
 * and posts every callback to the main looper.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/*
 * 回调形式的异步任务，不支持中途取消任务。
 *
 * 实现方将待执行任务放在 `doInBackground` 方法中，再调用 #execute 提交执行。
 * 开始、进度、结果与异常均在 UI 线程通过 TaskCallback 回调。
 */
public abstract class CallbackTask<T> {

    protected interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Every post goes through this one main-looper handler, so the callbacks arrive on the UI
     * thread in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract T doInBackground(ProgressListener progress);
    public void execute(TaskExecutor schedule, final TaskCallback<T> callback) {
        schedule.submit(this, callback);
    }

    /**
     * onStart and onProgress(0) are posted before the work starts, so they arrive first. A task
     * that reports 0.5 gives the callback 0, 0.5 and then 1 with onSuccess. If a Throwable is
     * thrown, onProgress(1) is skipped and only onFailure is posted.
     */
    final void runWithCallbacks(final TaskCallback<T> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onProgress(0f);
            }
        });

        try {
            final T result = doInBackground(new ProgressListener() {
                @Override
                public void onProgress(final float progress) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            });

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(1f);
                    callback.onSuccess(result);
                }
            });
        } catch (final Throwable e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }
    }
}
