/*
 * UI-thread follow-up to ResolveTask: closes its loading dialog, then hands the resolved data to
 * downloadApk.
 */
package cn.m4399.operate;

class ResolveCallback implements Runnable {
    final ResolveTask task;

    ResolveCallback(ResolveTask task) {
        this.task = task;
    }

    public void run() {
        this.task.dialog.dismiss();
        ActionHandler.downloadApk(this.task.activity, this.task.object, this.task.flag);
    }
}
