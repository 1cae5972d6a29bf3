/*
 * Static entry points for the upgrade flow, each handing work to a background task or a dialog. A
 * typical order is checkUpdate or queryUpdate to obtain an UpgradeModel, then showUpdateDialog to
 * offer it. downloadUpdate fetches the patch or full APK to the model's download path, and
 * applyUpdate installs it, merging a patch first. Both downloadUpdate and applyUpdate change the
 * model's local state, which a later applyUpdate reads to pick its branch. The logger is shared by
 * the package's other classes.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.ProgressListener;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeStatistics;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.m6.download.FileDownloadTask;
import cn.m4399.operate.util.io.FileUtils;

import java.io.File;

/**
 * SDK 自动更新模块。下载更新可以根据更新信息中是否包含差分包，而优先选择差分包下载。
 */
public class UpgradeManager {
    static final Logger2 logger = LoggerFactory.getLogger("Upgrade");

    /**
     * 检测自身安装包是否需要更新
     */
    public static void checkUpdate(ProgressListener<UpgradeInfo> l) {
        // 创建并执行自身安装包检测任务
        SourceCheckTask sourceCheckTask = new SourceCheckTask(l);
        // Running on the thread pool keeps the check from queueing behind other AsyncTasks on the
        // default serial executor.
        sourceCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 展示更新对话框
     */
    public static void showUpdateDialog(UpgradeModel info,
                                        DialogInterface.OnDismissListener onDismissListener) {
        UpgradeDialogs.showDialog(info, onDismissListener);
    }

    /**
     * 下载更新包
     */
    public static void downloadUpdate(final UpgradeModel model, final ProgressListener<Void> l) {
        UpgradeStatistics.onDownload();

        String destApkPath = model.getDownloadPath();
        AsyncTask<String, Long, Result<Void>> task = new FileDownloadTask(
                new Listener<Void>() {
                    @Override
                    public void onFinished(Result<Void> ret) {
                        int process = ret.getCode();
                        l.onFinished(process, ret.getMessage(), ret.getData());
                        // Codes 0 and -1 both mark the model as holding a local patch, whichever
                        // file was downloaded; other codes leave the model unchanged.
                        if (process == 0 || process == -1) {
                            // 清掉更新模型
                            model.markLocalPatch();
                        }
                    }

                    @Override
                    public void onProgress(long... values) {
                        l.onProgress(values);
                    }

                    @Override
                    public void onStart() {
                        l.onStart();
                    }
                });

        // If the parent directory cannot be made, no task starts and the listener gets code 3
        // without an onStart call.
        if (FileUtils.ensureParentDir(destApkPath)) {
            FileUtils.prepare(destApkPath);
            // Both branches pass URL, target path and checksum in that order, so a patch and a
            // full APK are written to the same download path.
            if (model.isPatchUpgrade()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.getPatchUrl(), destApkPath, model.getPatchChecksum());
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.getApkUrl(), destApkPath, model.getApkChecksum());
            }
        } else {
            l.onFinished(3, ResUtils.getString(ResUtils.getStringId(
                    "m4399_download_error_io")), null);
        }
    }

    /**
     * 查询更新模型
     */
    public static void queryUpdate(ResultCallback<UpgradeModel> callback) {
        new UpgradeChecker().requestUpgrade(callback);
    }

    /**
     * 应用更新。对于补丁包，先走合并流程，合并完成后安装合并成功的 Apk。
     */
    public static void applyUpdate(final UpgradeModel model, final ProgressListener<Void> l) {
        UpgradeStatistics.onApply();

        // A local APK gets progress 5 and the installer, and only a successful launch returns
        // early. A failed launch falls through to the code 3 result at the end, as does a model
        // with neither file.
        if (model.hasLocalApk()) {
            l.onProgress(5L);
            // Goto installing apk.
            if (AppUtils.installApkFile(new File(model.getDownloadPath()))) {
                return;
            }
        } else if (model.hasLocalPatch()) {
            // Merge action.
            TaskMerge taskMerge = new TaskMerge();
            taskMerge.setListener(new ProgressListener<Void>() {
                @Override
                public void onProgress(long... values) {
                    l.onProgress(values);
                    // Progress 5 means TaskMerge merged successfully. The model switches to the
                    // merged APK, so a retried applyUpdate goes straight to installing it.
                    if (values[0] == 5L) {
                        model.useLocalApk();
                    }
                }

                @Override
                public void onStart() {
                    l.onStart();
                }

                @Override
                public void onFinished(int status, String msg, Void v) {
                    l.onFinished(status, msg, null);
                }
            });
            // The download path holds the patch here; TaskMerge derives the APK path by removing
            // .patch from it.
            taskMerge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    model.getSourceDir(), model.getDownloadPath());
            return;
        }

        // If launching the apk installer fails, common error happens.
        l.onFinished(3, ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")), null);
    }
}
