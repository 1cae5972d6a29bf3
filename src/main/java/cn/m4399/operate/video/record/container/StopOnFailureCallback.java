/*
 * When a periodic storage check fails, marks the service as short of space and stops it, so its
 * onDestroy shows the storage dialog.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class StopOnFailureCallback implements ResultCallback<Void> {
    final StorageCheckTask task;

    StopOnFailureCallback(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (!result.isSuccess()) {
            task.callback.service.storageInsufficient = true;
            task.callback.service.stopSelf();
        }
    }
}
