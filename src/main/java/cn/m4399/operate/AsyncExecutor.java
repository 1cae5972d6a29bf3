/*
 * Runs SafeTask jobs on one shared thread pool and sends their failures to a handler chosen when
 * each task is built. The pool keeps no idle core threads, grows to 30 and hands work over a
 * SynchronousQueue, so a task runs only if a thread is free or can be created. execute sends a
 * rejected submission to the task's own handler on the caller's thread, and run installs the same
 * handler on the pool thread while runTask works.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncExecutor {
    // 所有的异步任务都在同一个线程池中进行
    private static final ExecutorService executor = new ThreadPoolExecutor(0, 30,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public static void execute(final SafeTask task) {
        try {
            executor.execute(task);
        } catch (Exception e) {
            // A rejection, for example when all 30 threads are busy, lands here instead of
            // reaching the caller.
            task.uncaughtHandler.uncaughtException(Thread.currentThread(), e);
        }
    }

    public abstract static class SafeTask implements Runnable {
        private final Thread.UncaughtExceptionHandler uncaughtHandler;

        protected SafeTask() {
            uncaughtHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();
                }
            };
        }

        protected SafeTask(final Context context, final SessionHolder holder) {
            uncaughtHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    holder.getSession().errors.add(ex);
                    ErrorReporter.with(context).report(
                            "200025",
                            "\u53d1\u751f\u672a\u77e5\u9519\u8bef", holder, null);
                }
            };
        }

        protected abstract void runTask();

        @Override
        public void run() {
            Thread.currentThread().setUncaughtExceptionHandler(uncaughtHandler);
            runTask();
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }
}
