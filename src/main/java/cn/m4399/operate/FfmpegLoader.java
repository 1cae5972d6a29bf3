/*
 * Makes a native ffmpeg library loadable, first fetching a newer copy into internal storage when a
 * server check says so. load starts the flow once per instance: it sends the device ABI type and
 * the MD5 of the stored copy, checks the reply's RSA signature against its MD5, then downloads a
 * new file or loads the stored one. Failures fall back to a valid stored copy, else to a retry
 * dialog that reruns the request or the download. LocalStore keeps the path and MD5 in
 * preferences, and a static flag lets later loaders finish at once.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.TextHelper;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.m6.download.FileDownloadTask;
import cn.m4399.operate.util.io.FileUtils;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.video.edit.ui.ProgressDialog;

/**
 * Loads the ffmpeg native library, downloading it first when needed.
 */
public class FfmpegLoader {
    private static final Logger2 log = LoggerFactory.getLogger("Record");
    /**
     * Set after a successful System.load and shared by all instances; once true, load reports
     * success without any network request.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Maps a value of Build.CPU_ABI to the type code the server expects, filled in the static
     * block; any ABI not listed is unsupported.
     */
    private static final Map<String, String> abiMap = new LinkedHashMap<>();

    private final Activity activity;
    private final ResultCallback<Void> callback;
    /**
     * Guards load so the flow runs once per instance; later calls return without invoking the
     * callback.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final LocalStore localStore = new LocalStore();

    /**
     * Non-null while the retry dialog is up; the dismiss listener resets it, which lets a later
     * failure open a fresh dialog.
     */
    private AppDialog upgradeDialog;
    /**
     * Created by showProgressDialog and nulled by dismissProgress; the progress methods do nothing
     * while it is null.
     */
    private ProgressDialog progressDialog;

    public FfmpegLoader(Activity activity, ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private void onLoaded() {
        log.debug("ffmpeg dynamic load success");
        callback.onResult(Result.SUCCESS);
    }

    private void notifyFailure(String message) {
        log.info("ffmpeg dynamic load failure: {0}", message);
        callback.onResult(new Result<Void>(3, false, message));
    }

    /**
     * The sign field is Base64 text of RSA ciphertext; decrypting it with the embedded public key
     * must yield, as UTF-8 text, exactly the reply's md5. Any exception, such as bad Base64, a
     * null sign or a key mismatch, is logged and counts as an invalid signature.
     */
    private boolean verifySign(UpgradeInfo upgradeInfo) {
        try {
            byte[] decoded = rsaDecrypt(Base64.decode(upgradeInfo.getSign(), Base64.DEFAULT));
            String plainText = new String(decoded, "UTF-8");
            return plainText.equals(upgradeInfo.getMd5());
        } catch (Throwable e) {
            log.error(e.getMessage());
            return false;
        }
    }

    /**
     * Builds filesDir/<moduleName>/ffmpeg/ffmpeg_<abiType>_<md5>.so, creating the directory first;
     * for example abiType arm64-v8a and md5 abc give ffmpeg_arm64-v8a_abc.so. A download with a
     * different MD5 therefore goes to a different file.
     */
    private File getSoFile(Context context, String abiType, String md5) {
        File parent = new File(context.getFilesDir(), SdkProvider.moduleName);
        File soDir = new File(parent, "ffmpeg");
        FileUtils.ensureDir(soDir);
        return new File(soDir, "ffmpeg_" + abiType + "_" + md5 + ".so");
    }

    private void requestDownload() {
        // Only the primary ABI is checked; an ABI missing from abiMap ends the flow with a
        // localized failure message before any request.
        final String abi = Build.CPU_ABI;

        String type = getAbiType(abi);

        if (type == null) {
            String desc = ResUtils.getString(ResUtils.getStringId("m4399_ope_video_edit_not_support_abi"));
            notifyFailure(desc);
            return;
        }

        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("gamekey", SdkHolder.getInstance().getConfig().getGameKey());
        params.put("type", type);
        // The stored MD5 is sent as is, so a device with no stored copy sends an empty string.
        params.put("md5", localStore.getMd5());

        // Parameters are signed over this URL before posting; the same URL is later sent as the
        // Referer header of the download.
        Map<String, String> signedParams = StatHelper.sign("https://api.example/openapiv2/abiLoad-get.html", params,
            "<APP_SECRET>");
        RequestBuilder.post()
            .setUrl("https://api.example/openapiv2/abiLoad-get.html")
            .enableLogging(log)
            .addBodyParams(signedParams)
            .sendAs(UpgradeInfo.class, new ResultCallback<UpgradeInfo>() {
                @Override
                public void onResult(Result<UpgradeInfo> res) {
                    // A failed request and a reply whose signature does not verify take the same
                    // path, falling back to checkAndLoad.
                    if (res.isSuccess() && verifySign(res.getData())) {
                        final UpgradeInfo upgradeInfo = res.getData();
                        if (upgradeInfo.isUpgrade()) {
                            // The file name is built from the raw ABI string, not the server type
                            // code.
                            String savePath = getSoFile(activity, abi, upgradeInfo.getMd5()).getPath();
                            downloadSo(upgradeInfo.getUrl(), savePath, upgradeInfo.getMd5());
                        } else {
                            loadLocal();
                        }
                    } else {
                        checkAndLoad();
                    }
                }
            });
    }

    /**
     * Loads the stored copy if its MD5 still checks out; otherwise asks the user, where retry
     * starts a new server request and close reports failure.
     */
    private void checkAndLoad() {
        if (hasLocalSo()) {
            loadLocal();
        } else {
            showUpgradeDialog(new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> res) {
                    if (res.isSuccess()) {
                        requestDownload();
                    } else {
                        onLoadFailed();
                    }
                }
            });
        }
    }

    /**
     * Opens at most one retry dialog at a time: while one is showing, a further call returns at
     * once and its onRetry never runs. If the activity is no longer alive, the callback gets a
     * failure immediately.
     */
    private synchronized void showUpgradeDialog(final ResultCallback<Void> onRetry) {
        if (upgradeDialog == null) {
            if (Checks.isActivityAlive(activity)) {
                AbsDialog.Builder builder = new AbsDialog.Builder()
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                    .setTitle3(ResUtils.getStringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                    .setCancelable2(false)
                    .setNegativeButton(ResUtils.getStringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                            onRetry.onResult(Result.SUCCESS);
                        }
                    })
                    .setPositiveButton(ResUtils.getStringId("m4399_action_close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onRetry.onResult(Result.FAILURE);
                        }
                    });
                upgradeDialog = new AppDialog(activity, builder,
                    ResUtils.getStringId("m4399_ope_video_edit_upgrade_library_failure_message"));
                // Dismissal by either button clears the field and then shows any progress dialog
                // that was created while this one was up.
                upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        upgradeDialog = null;
                        showProgress();
                    }
                });
                upgradeDialog.show();
            } else {
                log.error("activity no valid");
                onRetry.onResult(Result.FAILURE);
            }
        }
    }


    /**
     * A stored copy that fails its MD5 check is deleted and its records cleared; a copy that
     * passes but fails System.load is kept. Both cases end in onLoadFailed.
     */
    private void loadLocal() {
        String path = localStore.getPath();
        String md5 = localStore.getMd5();

        log.info("load local so: {0} {1}", path, md5);

        if (isLocalValid(path, md5)) {
            if (loadLibrary(path)) {
                onLoaded();
                return;
            }
        } else {
            log.info("local so file corruption");
            clearLocal();
        }
        onLoadFailed();
    }

    private boolean hasLocalSo() {
        return isLocalValid(localStore.getPath(), localStore.getMd5());
    }

    /**
     * An empty path or MD5, which is what LocalStore returns when nothing is stored, counts as
     * invalid and Md5Utils.verify is not called.
     */
    private boolean isLocalValid(String path, String md5) {
        if (TextHelper.areNotEmpty(path) && TextHelper.areNotEmpty(md5)) {
            return Md5Utils.verify(path, md5);
        }
        return false;
    }

    private void onLoadFailed() {
        notifyFailure("failure");
    }

    /**
     * Deletes the recorded file, if a path is stored, and resets all four stored values to empty
     * or zero.
     */
    private void clearLocal() {
        String path = localStore.getPath();
        if (TextHelper.areNotEmpty(path)) {
            FileUtils.delete(path);
        }
        localStore.setPath("");
        localStore.setDownloadUrl("");
        localStore.setMd5("");
        localStore.setUpgradeTime(0);
    }

    private synchronized void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * FileDownloadTask receives url, target path and expected MD5; an MD5 mismatch is recognized
     * by the result message equalling the localized md5 error string. A mismatched file is
     * deleted, and any failure opens the retry dialog for the same url and path; success records
     * the file in LocalStore before loading it.
     */
    private void downloadSo(final String url, final String path, final String md5) {
        new FileDownloadTask(new Listener<Void>() {
            @Override
            public void onFinished(Result<Void> result) {
                super.onFinished(result);
                boolean success = result.isSuccess();
                String md5error = ResUtils.getString(ResUtils.getStringId("m4399_download_error_md5"));
                boolean isMd5Error = md5error.equals(result.getMessage());
                if (!success || isMd5Error) {
                    if (isMd5Error) {
                        FileUtils.delete(path);
                    }
                    retryDownload(url, path, md5);
                } else {
                    saveLocal(url, path, md5);
                    loadLocal();
                }
            }

            @Override
            public void onProgress(long... values) {
                super.onProgress(values);
                // values[0] is taken as bytes downloaded and values[1] as the total, so each
                // progress report must carry both.
                updateProgress(values[0], values[1]);
            }
        }, Collections.singletonMap("Referer", "https://api.example/openapiv2/abiLoad-get.html"))
            .execute(new String[]{url, path, md5});
    }

    /**
     * clearLocal runs first, so the previously recorded file is deleted before the new one is
     * recorded with the current time.
     */
    private void saveLocal(String downloadUrl, String path, String md5) {
        clearLocal();
        localStore.setPath(path);
        localStore.setDownloadUrl(downloadUrl);
        localStore.setMd5(md5);
        localStore.setUpgradeTime(System.currentTimeMillis());
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(String path) {
        try {
            // System.load needs an absolute path, which getSoFile provides from the files
            // directory; any Throwable, including UnsatisfiedLinkError, is caught so the caller
            // can report failure.
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable e) {
            log.error(e.getMessage());
            return false;
        }
    }

    private void markLoaded(String soPath) {
        loaded.set(true);
    }

    private synchronized void updateProgress(long downloaded, long total) {
        if (progressDialog != null) {
            // The bar's maximum becomes the total byte count; both values are cast to int.
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) downloaded);
        }
    }

    /**
     * Reuses the URL and path from the earlier reply instead of asking the server again.
     */
    private void retryDownload(final String url, final String path, final String md5) {
        showUpgradeDialog(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    downloadSo(url, path, md5);
                } else {
                    onLoadFailed();
                }
            }
        });
    }

    /**
     * Returns the server code for a known ABI, for example arm64-v8a gives 3, and null otherwise.
     */
    private String getAbiType(String abi) {
        if (abiMap.containsKey(abi)) {
            return abiMap.get(abi);
        }
        return null;
    }

    /**
     * Nulling the field after dismissing lets showProgressDialog build a new dialog later.
     */
    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the progress dialog only once; while the retry dialog is up it is not shown now but
     * by that dialog's dismiss listener. A dead activity leaves the field null, so a download then
     * runs with no progress display.
     */
    public synchronized void showProgressDialog() {
        if (progressDialog == null) {
            if (Checks.isActivityAlive(activity)) {
                AbsDialog.Builder builder = new AbsDialog.Builder()
                    .setMessage(ResUtils.getLayoutId("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                    .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                    .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                    .setCancelable2(false)
                    .setTitle3(ResUtils.getStringId("m4399_ope_loading"));

                progressDialog = new ProgressDialog(activity, builder) {
                    @Override
                    protected void initData() {
                        super.initData();
                        // Starts at 0 of 100 until the first progress report replaces the maximum
                        // with the byte total.
                        setMax(100);
                        setProgress(0);
                    }
                };
                if (upgradeDialog == null) {
                    progressDialog.show();
                }
            } else {
                log.error("activity no valid");
            }
        }
    }

    /**
     * Finishes at once when any loader already loaded the library; otherwise starts the server
     * check.
     */
    public void load() {
        if (started.compareAndSet(false, true)) {
            if (loaded.get()) {
                onLoaded();
            } else {
                requestDownload();
            }
        }
    }

    /**
     * Decrypts with the public key, so only data produced with the matching private key comes out
     * as the expected text; a wrong key or altered input throws instead.
     */
    public byte[] rsaDecrypt(byte[] cipherText) throws NoSuchPaddingException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        InvalidKeySpecException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
        return cipher.doFinal(cipherText);
    }

    /**
     * Strips the PEM header, footer and line breaks, then decodes the remaining Base64 as an X.509
     * SubjectPublicKeyInfo structure.
     */
    private PublicKey getPublicKey() throws NoSuchAlgorithmException,
        InvalidKeySpecException {
        String publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
            "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
            "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
            "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
            "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
            "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
            "6QIDAQAB\n" +
            "-----END PUBLIC KEY-----";
        publicKey = publicKey.replaceAll("(-----BEGIN PUBLIC KEY-----)|" +
            "\n|(-----END PUBLIC KEY-----)", "");
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        KeyFactory fact = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
        return fact.generatePublic(pubKeySpec);
    }

    static {
        // Codes sent as the type parameter, one per supported ABI.
        abiMap.put("armeabi", "1");
        abiMap.put("armeabi-v7a", "2");
        abiMap.put("arm64-v8a", "3");
        abiMap.put("x86", "4");
    }

    /**
     * Server reply for the library check; it counts as successful only when code is 200 and result
     * is not empty. time is parsed but has no getter.
     */
    private static class UpgradeInfo implements ResponseParser {
        private boolean upgrade;
        private String url;
        private String md5;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return upgrade;
        }

        public String getMd5() {
            return md5;
        }

        public String getSign() {
            return sign;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            return new JsonValidator()
                .addEquals(200, "code")
                .addNotEmpty("result")
                .check(object);
        }

        @Override
        public void parse(JSONObject data) {
            md5 = data.optString("md5");
            url = data.optString("url");
            // isUpgrade of 1 means download; a missing or other value means keep the stored copy.
            upgrade = data.optInt("isUpgrade", 0) == 1;
            time = data.optString("time");
            sign = data.optString("sign");
        }
    }

    /**
     * Persists the library record in preferences under ffmpeg_so_* keys so it outlives the
     * process; getters return an empty string when nothing was stored. Only path and MD5 are read
     * back; the URL and the upgrade time, stored as a decimal string of epoch milliseconds, are
     * only written.
     */
    private static class LocalStore {
        public void setUpgradeTime(long millis) {
            PrefUtil.putString("ffmpeg_so_upgrade_time", String.valueOf(millis));
        }

        public void setDownloadUrl(String downloadUrl) {
            PrefUtil.putString("ffmpeg_so_download_url", downloadUrl);
        }

        public String getMd5() {
            return PrefUtil.getString("ffmpeg_so_md5", "");
        }

        public void setMd5(String md5) {
            PrefUtil.putString("ffmpeg_so_md5", md5);
        }

        public String getPath() {
            return PrefUtil.getString("ffmpeg_so_path", "");
        }

        public void setPath(String path) {
            PrefUtil.putString("ffmpeg_so_path", path);
        }
    }
}
