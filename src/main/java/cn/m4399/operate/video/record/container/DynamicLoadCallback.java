/*
 * Receives the result of the library load started by ActivityWatcher: on success it starts the
 * record service, and otherwise it rolls back to the record menu.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.io.FileUtils;

class DynamicLoadCallback implements ResultCallback<Void> {
    final ActivityWatcher watcher;

    DynamicLoadCallback(ActivityWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onResult(Result<Void> result) {
        // Cleared first so that a later resume can retry the load, whatever the result.
        watcher.converting = false;
        if (result.isSuccess()) {
            watcher.manager.startRecordService(watcher.hostActivity);
        } else {
            RecordMenu.showRecordMenu(watcher.hostActivity);
            FileUtils.delete(watcher.manager.cache.prepareVideoPath(false));
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_record_container_sus_dynamic_load_failure"));
            // State 2 lets RecordManager.startSuspension accept a new attempt without
            // forceRestart.
            watcher.manager.state = 2;
        }
    }
}
