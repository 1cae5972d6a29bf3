/*
 * Runs CallbackTask instances on a fixed-size thread pool; each task runs with the TaskCallback
 * submitted alongside it.
 */
package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务执行器
 */
public class TaskExecutor {

    private final ExecutorService executor;

    /**
     * workers must be positive, or newFixedThreadPool throws IllegalArgumentException.
     */
    public TaskExecutor(int workers) {
        executor = Executors.newFixedThreadPool(workers);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public <T> void submit(final CallbackTask<T> task, final TaskCallback<T> executeRules) {
        // After shutdown, submissions are silently dropped rather than raising
        // RejectedExecutionException.
        if (!executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.runWithCallbacks(executeRules);
                }
            });
        }
    }
}
