/*
 * Receives the storage check made for action 2. When space is enough and a recorder exists, it
 * starts recording and schedules periodic storage checks.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.video.record.sus.SuspensionController;

import java.util.concurrent.TimeUnit;

class RecordStartCallback implements ResultCallback<Void> {
    final RecordService service;
    final StorageSpaceChecker checker;

    RecordStartCallback(RecordService service, StorageSpaceChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onResult(Result<Void> result) {
        // Either failure hides the suspension view and leaves the state unchanged.
        if (!result.isSuccess() || service.recorder == null) {
            SuspensionController.getInstance().hide();
            return;
        }

        try {
            service.recorder.recorder.start();
            service.recorderStopped = false;
            service.getManager().state = 4;
            // StorageCheckTask first runs 5 minutes after the start and then every 10 minutes on
            // the service's single-thread scheduler, until action 3, action 4 or onDestroy shuts
            // the scheduler down.
            service.scheduler.scheduleAtFixedRate(new StorageCheckTask(this),
                    5, 10, TimeUnit.MINUTES);
        } catch (Exception e) {
            SuspensionController.getInstance().hide();
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_record_msg_error_recording"));
            e.printStackTrace();
        }
    }
}
