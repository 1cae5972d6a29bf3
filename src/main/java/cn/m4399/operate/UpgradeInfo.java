/*
 * Carries the answer of an upgrade check: the status code and message, the new version, its full
 * APK and patch with their sizes and checksums, and the state of local files. The fields are
 * protected, so subclasses or classes in the same package set them. Most getters only read a
 * field; getDownloadSize, isDownloaded and getDownloadedApkSize derive their values.
 */
package cn.m4399.operate;

import java.io.File;

/**
 * What the upgrade check answers: the new version, its full APK and patch, and the local files.
 */
public class UpgradeInfo {
    protected int code;
    protected String message;
    protected String id;
    protected String versionName;
    protected int versionCode;
    protected long dateline;
    protected boolean compel;
    protected String upgradeMsg;
    protected String apkPackage;
    protected String apkMd5;
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;
    protected String patchUrl;
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchMd5;
    protected String altUrl;
    protected boolean gameBoxOnly;
    protected boolean gameBoxShow;
    protected String sourceDir;
    protected String sourceMd5;
    protected String downloadDir;
    protected boolean haveLocalApk;
    protected boolean haveLocalPatch;
    protected String tempFilePath;
    protected int upgradeType;

    public int getStatus() {
        return code;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getDateline() {
        return dateline;
    }

    public boolean isCompel() {
        return compel;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getApkChecksum() {
        return apkMd5;
    }

    public String getPatchChecksum() {
        return patchMd5;
    }

    public long getApkSizeByte() {
        return apkSizeByte;
    }

    public long getPatchSizeByte() {
        return patchSizeByte;
    }

    public long getDownloadSize() {
        // upgradeType 1 picks the patch size and any other value picks the APK size; for example,
        // type 1 with a 2 MB patch and a 40 MB APK gives 2 MB.
        return upgradeType == 1 ? patchSizeByte : apkSizeByte;
    }

    public String getExternalUrl() {
        return altUrl;
    }

    public boolean isGameBoxShow() {
        return gameBoxShow;
    }

    public String getDownloadPath() {
        return tempFilePath;
    }

    public boolean isDownloaded() {
        // True when either the APK flag or the patch flag is set.
        return haveLocalApk || haveLocalPatch;
    }

    public long getDownloadedApkSize() {
        // File.length returns 0 for a missing file, so this reads 0 both when there is no path and
        // when nothing has been written yet.
        return tempFilePath == null ? 0 : new File(tempFilePath).length();
    }
}
