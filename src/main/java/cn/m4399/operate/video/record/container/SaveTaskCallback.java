/*
 * After a successful clip, the full-length source is deleted and a thumbnail with flag 2 is made
 * for the clip; a failed clip leaves both files untouched.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.io.FileUtils;

class SaveTaskCallback implements ResultCallback<Void> {
    final SaveTask task;

    SaveTaskCallback(SaveTask task) {
        this.task = task;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (!result.isSuccess()) {
            return;
        }

        FileUtils.delete(task.path);
        task.manager.cache.generateThumbnail(task.newPath, 2);
    }
}
