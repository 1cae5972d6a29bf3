/*
 * Wraps a NetworkTask so that its caller gets the result, with a loading dialog covering the wait
 * in the loading variant. The factories only set the flag, and nothing runs until execute. execute
 * shows the dialog when asked, sends the request, and dismisses the dialog before passing the
 * result on.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Runs a NetworkTask on the activity, with a loading dialog while it waits or quietly.
 */
public class TaskRunner<T> {
    private final Activity activity;
    private final NetworkTask<T> task;
    private final ResultCallback<T> callback;
    private final boolean loading;

    private TaskRunner(Activity activity, NetworkTask<T> task, ResultCallback<T> callback, boolean loading) {
        this.activity = activity;
        this.task = task;
        this.callback = callback;
        this.loading = loading;
    }

    public static <T> TaskRunner<T> runWithLoading(Activity activity, NetworkTask<T> task, ResultCallback<T> callback) {
        return new TaskRunner<>(activity, task, callback, true);
    }

    public static <T> TaskRunner<T> runQuietly(Activity activity, NetworkTask<T> task, ResultCallback<T> callback) {
        return new TaskRunner<>(activity, task, callback, false);
    }

    public void execute() {
        // An activity that is no longer alive cannot host a dialog, so the task then runs quietly
        // with dialog left null.
        final LoadingDialog dialog = loading && Checks.isActivityAlive(activity)
                ? LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading")) : null;
        task.request(new ResultCallback<T>() {
            @Override
            public void onResult(Result<T> result) {
                // The dialog may already have closed by the time the result arrives; only one
                // still showing is dismissed.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                callback.onResult(result);
            }
        });
    }
}
