package cn.m4399.operate.video.record.container;

/**
 * Checks the free space of the video directory while recording; low space stops the recording.
 */
class StorageCheckTask implements Runnable {
    final RecordStartCallback callback;

    StorageCheckTask(RecordStartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.checkRecordStatus(callback.checker, new StopOnFailureCallback(this));
    }
}
