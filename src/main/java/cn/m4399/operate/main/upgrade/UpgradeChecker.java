/*
 * Queries the upgrade endpoint with the device parameters and the installed version code, in two
 * forms. fetchUpgrade blocks, also sends the source md5, and on success prepares local download
 * files. requestUpgrade is asynchronous: it passes codes 10501, 610 and 200 to the callback and
 * shows a retry dialog for any other code. In both forms the callback or caller gets an
 * UpgradeModel carrying the response code and message, and an empty model is created when the
 * response did not succeed.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;

/**
 * Check and parse the updating information from server.
 */
class UpgradeChecker {

    /**
     * Check update and parse the result.
     */
    static Result<UpgradeModel> fetchUpgrade(String sourceDir, String md5, String downloadDir) {
        // The device parameter map is extended with the installed version code and the md5 of the
        // source file before it becomes the query string.
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(AppUtils.getAppVersionCode()));
        params.put("md5File", md5);

        Result<UpgradeModel> result = RequestBuilder.get()
                .setUrl("https://upgrade.example/openapiv2/check-upgrade.html")
                .addParams(params)
                .enableLogging(UpgradeManager.logger)
                .executeAs(UpgradeModel.class);

        UpgradeModel upgrade;
        // A failed request has no parsed data, so an empty model is built only to carry the code
        // and message. prepareFiles runs only on success because it depends on parsed fields such
        // as the package name and md5 values.
        if (!result.isSuccess()) {
            upgrade = new UpgradeModel();
        } else {
            upgrade = result.getData();
            upgrade.setSourceDir(sourceDir)
                    .setSourceMd5(md5)
                    .prepareFiles(downloadDir);
        }
        // Both branches copy the response code and message into the model, so callers can read the
        // outcome from the model alone.
        upgrade.setCode(result.getCode()).setMessage(result.getMessage());

        // The model is wrapped together with the original result, so the request status and the
        // built model travel as one value.
        return new Result<>(result, upgrade);
    }

    /**
     * Error dialog on the top activity whose only button retries the asynchronous check. Each
     * retry can show this dialog again, so the loop goes on until a passed-on code arrives or the
     * user leaves the dialog.
     */
    private void showErrorDialog(String error, final ResultCallback<UpgradeModel> callback) {
        new AppDialog(SdkProvider.getInstance().getTopActivity(),
                new AbsDialog.Builder()
                        .setTitle3(ResUtils.getStringId("m4399_ope_upd_check_error"))
                        .setNegativeButton(
                                ResUtils.getStringId("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog is dismissed before the new request is sent,
                                        // so a repeated failure opens a fresh dialog rather than
                                        // stacking on this one.
                                        dialog.dismiss();
                                        requestUpgrade(callback);
                                    }
                                }),
                error).show();
    }

    /**
     * Unlike fetchUpgrade, this request sends no md5File and never calls prepareFiles, so the
     * returned model holds no local file paths or flags.
     */
    void requestUpgrade(final ResultCallback<UpgradeModel> callback) {
        // Check update.
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(AppUtils.getAppVersionCode()));
        RequestBuilder.get()
                .setUrl("https://upgrade.example/openapiv2/check-upgrade.html")
                .addParams(params)
                .sendAs(UpgradeModel.class, new ResultCallback<UpgradeModel>() {
                    @Override
                    public void onResult(Result<UpgradeModel> result) {
                        // Only these codes are passed on, others offer a retry.
                        switch (result.getCode()) {
                            // Codes 10501 and 610 reach the callback even though they are not a
                            // success; their model is empty apart from code and message.
                            case 10501:
                            case 610:
                            case 200:
                                UpgradeModel upgrade;
                                // Parsed data is used only when the result reports success.
                                // Otherwise a blank model keeps the callback contract of always
                                // receiving a model.
                                if (result.isSuccess()) {
                                    upgrade = result.getData();
                                } else {
                                    upgrade = new UpgradeModel();
                                }

                                // setFromResponse copies only the code and message; parsed fields
                                // stay as they were.
                                upgrade.setFromResponse(result);
                                callback.onResult(
                                        new Result<>(result, upgrade));
                                break;
                            default:
                                // Any other code, network failures included, leads to the retry
                                // dialog instead of the callback.
                                showErrorDialog(result.getMessage(), callback);
                                break;
                        }
                    }
                });
    }
}
