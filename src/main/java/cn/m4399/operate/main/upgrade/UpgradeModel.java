/*
 * Turns the upgrade response into UpgradeInfo fields and tracks the local files for an update.
 * isSuccess accepts a response only when its code is 200 and result is non-empty, and parse then
 * reads the top-level fields and the optional config object. prepareFiles must run after parsing:
 * it picks a full apk or a patch, checks whether an existing file can be reused, and keeps a .meta
 * file holding the expected md5. That md5 shows whether leftover temp data belongs to the current
 * release. Chainable setters add the code, message and source information.
 */
package cn.m4399.operate.main.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.io.FileUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * The client model for upgrade api.
 */
public class UpgradeModel extends UpgradeInfo
        implements ResponseParser {

    public boolean isRequestOk() {
        return code == 200;
    }

    /**
     * Points the temp path at the full apk in the download directory and marks it as present.
     */
    void useLocalApk() {
        haveLocalApk = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    boolean hasLocalApk() {
        return haveLocalApk;
    }

    boolean hasLocalPatch() {
        return haveLocalPatch;
    }

    /**
     * Marks the patch flag for a patch upgrade (type 1), and the apk flag for any other type.
     */
    void markLocalPatch() {
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    String getMetaFilePath() {
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    String getSourceDir() {
        return sourceDir;
    }

    /**
     * Game-box-only updates are split by whether the game center app is installed; normal upgrades
     * are those not limited to the game box.
     */
    boolean isGameBoxDownloadable() {
        return gameBoxOnly && !Checks.isGameCenterInstalled();
    }

    boolean isGameBoxInstalled() {
        return gameBoxOnly && Checks.isGameCenterInstalled();
    }

    boolean isNormalUpgrade() {
        return !gameBoxOnly;
    }

    public boolean isPatchUpgrade() {
        return upgradeType == 1;
    }

    /**
     * Valid only if the file exists, its archive version code equals the server's versionCode, and
     * its md5 matches apkMd5; any other case returns false.
     */
    boolean isLocalApkValid(final String apkFilePath) {
        File file = new File(apkFilePath);
        if (file.exists()) {
            PackageManager pm = Support.getContext().getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
            if (info != null && info.versionCode == versionCode) {
                return Md5Utils.verify(file.getAbsolutePath(), apkMd5);
            }
        }

        return false;
    }

    /**
     * Copies only the code and message, leaving the parsed fields unchanged.
     */
    public UpgradeModel setFromResponse(Result<?> result) {
        code = result.getCode();
        message = result.getMessage();

        return this;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        id = jsonObject.optString("id");

        versionName = jsonObject.optString("version");
        versionCode = jsonObject.optInt("versioncode");

        // The server sends seconds; multiplying by 1000 gives the milliseconds that Date expects.
        dateline = jsonObject.optLong("dateline") * 1000;
        // A missing is_compel defaults to "1", so the update counts as compulsory unless the
        // server says otherwise.
        compel = "1".equals(jsonObject.optString("is_compel", "1"));
        upgradeMsg = jsonObject.optString("applog");

        apkPackage = jsonObject.optString("packag");
        apkMd5 = jsonObject.optString("md5_file");
        apkSize = jsonObject.optString("size");
        apkSizeByte = jsonObject.optLong("size_byte");
        apkUrl = jsonObject.optString("downurl");

        patchUrl = jsonObject.optString("patch");
        patchSize = jsonObject.optString("patchSize");
        patchSizeByte = jsonObject.optLong("patchSizeByte");
        patchMd5 = jsonObject.optString("patchMd5");

        JSONObject config = jsonObject.optJSONObject("config");
        // Without a config object, altUrl and the game box flags keep their earlier values.
        if (config == null) {
            return;
        }

        altUrl = config.optString("alt_url");
        gameBoxOnly = config.optInt("game_box_only", 0) == 1;
        gameBoxShow = config.optInt("game_box_show", 0) == 1;
    }

    @Override
    public boolean isSuccess(int code, JSONObject jsonObject) {
        return new JsonValidator()
                .addEquals(200, "code")
                .addNotEmpty("result").check(jsonObject);
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setSourceDir(String path) {
        this.sourceDir = path;
        return this;
    }


    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    /**
     * Order matters. A valid full apk wins first with type 0. Otherwise a non-empty patch URL
     * selects type 1, and anything else selects type 0 with a fresh apk.
     */
    void prepareFiles(String downloadDir) {
        this.downloadDir = downloadDir;

        String apkFilePath = downloadDir + File.separator + apkPackage + ".apk";
        String apkPatchFilePath = downloadDir + File.separator + apkPackage + ".apk.patch";

        haveLocalApk = isLocalApkValid(apkFilePath);
        if (haveLocalApk) {
            upgradeType = 0;
            tempFilePath = apkFilePath;
            return;
        }

        /*
         * Delete temp data if the flag doesn't match.
         */
        String tempFlag = FileUtils.readText(getMetaFilePath());
        if (!TextUtils.isEmpty(patchUrl)) {
            upgradeType = 1;
            // haveLocalPatch is true only when the patch file's md5 already matches.
            haveLocalPatch = Md5Utils.verify(apkPatchFilePath, patchMd5);

            // In patch mode, any full apk left over is removed and the temp path points at the
            // patch file.
            FileUtils.delete(apkFilePath);
            tempFilePath = apkPatchFilePath;

            // A matching meta md5 means the temp patch belongs to this release, so it is kept.
            if (patchMd5.equals(tempFlag)) {
                // Ignore next operations because temp file is useful.
                return;
            }

            // Otherwise the stale patch is deleted, and the new md5 is recorded for the next run.
            FileUtils.delete(apkPatchFilePath);
            FileUtils.writeText(getMetaFilePath(), patchMd5);
        } else {
            upgradeType = 0;
            FileUtils.delete(apkPatchFilePath);
            tempFilePath = apkFilePath;

            // Same check for the full apk: matching temp data is kept, and stale data is deleted
            // with the meta rewritten.
            if (apkMd5.equals(tempFlag)) {
                // Ignore next operations because temp file is useful.
                return;
            }

            FileUtils.delete(apkFilePath);
            FileUtils.writeText(getMetaFilePath(), apkMd5);
        }
    }

    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", gameBoxUpgrade='" + gameBoxOnly + '\'' +
                ", gameBoxButtonVisibility=" + gameBoxShow +
                ", url='" + altUrl + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + compel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + haveLocalApk +
                ", haveLocalPatch=" + haveLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }
}
