/*
 * Carries the arguments of one clip posted by RecordManager.scheduleSegmentSave. When run, it asks
 * VideoClipper to copy length units, starting at offset, from path into newPath.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoClipper;

class SaveTask implements Runnable {
    final RecordManager manager;
    final String path;
    final long offset;
    final long length;
    final String newPath;

    SaveTask(RecordManager manager, String path, long offset, long length, String newPath) {
        this.manager = manager;
        this.path = path;
        this.offset = offset;
        this.length = length;
        this.newPath = newPath;
    }

    @Override
    public void run() {
        VideoClipper.clip(path, offset, length, newPath,
                new SaveTaskCallback(this));
    }
}
