/*
 * Merges a downloaded xdelta3 patch into the installed APK in the background, then launches the
 * installer on the merged file. Set the listener before executing, and pass the source APK path
 * first and the patch path second. Progress 4 is reported before the merge and 5 after a
 * successful one. onFinished is sent only on failure, so a launched installer ends with no
 * onFinished call.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.ProgressListener;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.io.FileUtils;

import java.io.File;

/**
 * 使用差分包升级时的合并操作
 */
class TaskMerge extends AsyncTask<String, Void, Result<Void>> {
    // 差分合并的目标文件路径
    private String destPath;
    /**
     * May be null; the callbacks then only log and report nothing.
     */
    ProgressListener<Void> listener;

    static {
        // Loaded when the class is initialized, so applyPatch is bound before any task can call
        // it.
        System.loadLibrary("xdelta3");
    }

    @Keep
    public native static int applyPatch(String patchPath,
                                        String sourcePath,
                                        String destPath);

    @Override
    protected Result<Void> doInBackground(String... params) {
        String sourcePath = params[0];
        String patchPath = params[1];
        // destPath is still null if this check fails, so the failure branch of onPostExecute
        // deletes nothing.
        if (!FileUtils.canAccess(patchPath) || !FileUtils.canAccess(sourcePath)) {
            return new Result<>(1, false,
                    ResUtils.getStringId("m4399_ope_upd_error_file_access"));
        }

        // Try to remove the suffix `.patch`,and get the upgrade file name.
        destPath = patchPath.replace(".patch", "");

        // Remove any existing destination file
        FileUtils.delete(destPath);
        // The destination file will be generated,so we need make sure its directory is exists and
        // the target file isn't occupied.
        if (!FileUtils.ensureParentDir(destPath)) {
            return new Result<>(1, false, ResUtils.getStringId(""));
        }
        FileUtils.prepare(destPath);

        // For patchPath /files/game.apk.patch the derived destPath is /files/game.apk;
        // String.replace removes every occurrence of .patch, not only a trailing one.
        UpgradeManager.logger.debug("patchPath: {0}, sourcePath: {1}, destPath: {2}",
                patchPath, sourcePath, destPath);

        int mergeRet = applyPatch(patchPath, sourcePath, destPath);
        return (mergeRet == 0) ? Result.SUCCESS : new Result<>(2, false,
                ResUtils.getStringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    public void setListener(ProgressListener<Void> l) {
        listener = l;
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        if (listener != null) {
            if (result.isSuccess()) {
                listener.onProgress(5L);
                // When the installer cannot be launched the result is code 3, and the merged APK
                // stays on disk, unlike in the failure branch below.
                if (!AppUtils.installApkFile(new File(destPath))) {
                    listener.onFinished(3,
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                listener.onFinished(result.getCode(), result.getMessage(), null);
                if (destPath != null) {
                    FileUtils.delete(destPath);
                }
            }
        } else {
            UpgradeManager.logger.debug("Patch merge finished, bug progress listener is null");
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onProgress(4L);
        }
    }
}
