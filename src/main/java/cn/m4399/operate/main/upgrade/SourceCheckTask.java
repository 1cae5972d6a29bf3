/*
 * Checks in the background whether the installed package has an update. Before the background step
 * the listener's onStart runs. The background step finds the installed APK, picks a download path,
 * hashes the APK and passes all three to UpgradeChecker.fetchUpgrade. The listener's onFinished
 * then receives the Result's code, message and data.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.ProgressListener;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.io.FileUtils;

import java.io.File;

/**
 * 本地安装包更新检测
 */
class SourceCheckTask extends AsyncTask<Void, Void, Result<UpgradeModel>> {
    private final ProgressListener<UpgradeInfo> listener;

    SourceCheckTask(ProgressListener<UpgradeInfo> l) {
        listener = l;
    }

    private String getSourceDir() {
        ApplicationInfo appInfo = AppUtils.getApplicationInfo();
        return (appInfo != null) ? appInfo.sourceDir : null;
    }

    /**
     * Returns the full download path. The external files directory is used only if storage is
     * mounted, that directory exists and free space exceeds 1.5 times the APK size. Otherwise the
     * app cache directory is used, and clearDir and ensureDir run only in that fallback branch.
     */
    private String prepareCacheDir(String sourcePath) {
        String apk = Support.getOptions().downloadFileName;

        // 优先使用外部存储目录，剩余空间不足时再使用内部缓存目录
        Context ctx = Support.getContext();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = ctx.getExternalFilesDir(null);
            if (dir != null && dir.exists()) {
                // Test available size
                StatFs externalOrInternalStat = new StatFs(dir.getPath());
                int availableBlocks = externalOrInternalStat.getAvailableBlocks();
                int blockSize = externalOrInternalStat.getBlockSize();
                // Shifting each factor right by 10 gives megabytes: 2,097,152 free blocks of 4096
                // bytes give 2048 * 4 = 8192. A block size under 1024 shifts to 0, so totalSize is
                // 0 and the cache fallback is chosen.
                long totalSize = (availableBlocks >> 10) * (blockSize >> 10);
                long sourceSizeMb = new File(sourcePath).length() >> 20;
                // A 30 MB APK needs more than 45 MB free. APKs under 1 MB shift to 0, so any
                // nonzero free space passes.
                if (totalSize > sourceSizeMb * 1.5) {
                    // 为下载与合并的文件预留 50% 的空间
                    return dir.getAbsolutePath() + File.separator + apk;
                }
            }
        }

        String cachePath = ctx.getCacheDir().getAbsolutePath()
                + File.separator + apk;
        FileUtils.clearDir(cachePath);
        FileUtils.ensureDir(cachePath);
        return cachePath;
    }

    @Override
    protected Result<UpgradeModel> doInBackground(Void... params) {
        // 获取自身安装包信息。
        String sourcePath = getSourceDir();
        // Without ApplicationInfo there is no APK to hash or patch against, so the task ends with
        // code 3 before touching storage.
        if (sourcePath == null) {
            return new Result<>(3, false,
                    ResUtils.getStringId(
                            "m4399_ope_upd_check_source_error"));
        }

        // 准备下载文件路径，这一步需要区分外部存储和内部存储
        String destPath = prepareCacheDir(sourcePath);
        String sourceMd5 = Md5Utils.md5File(new File(sourcePath));
        return UpgradeChecker.fetchUpgrade(sourcePath, sourceMd5, destPath);
    }

    @Override
    protected void onPostExecute(Result<UpgradeModel> result) {
        listener.onFinished(result.getCode(), result.getMessage(), result.getData());
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }
}
