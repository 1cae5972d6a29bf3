/*
 * Loads the SDK's server configuration in three requests on a background executor and hands the
 * result back on the main thread. `start` creates a fresh `InitTask`, and `fetchConfig` submits it
 * with a callback that sorts the outcome. Success stores the config; network errors open a retry
 * dialog; any other failure opens a quit dialog. The task keeps each finished step's response, so
 * a retry only repeats the steps that had not yet succeeded. A retry first runs `InitPrecheck`,
 * and only when it succeeds does it call `fetchConfig` again on the same task.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.InitPrecheck;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

import java.util.Map;

import org.json.JSONObject;

public class ConfigInitializer {
    /**
     * Last config delivered by a successful fetch; null until then. `SdkProvider.getConfig` reads
     * it.
     */
    AppConfig2 config;
    /**
     * Replaced by each `start` call, which discards any step results cached by an earlier run;
     * retries reuse it so finished steps are skipped.
     */
    InitTask task;

    /**
     * Handles the retry button. It does not close the dialog itself; the dialog is dismissed only
     * once a retried fetch succeeds.
     */
    class RetryClickListener implements OnClickListener {

        private final Activity activity;
        private final ResultCallback callback;

        RetryClickListener(Activity activity, ResultCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The fetch is repeated only after the precheck reports success; if the precheck
            // fails, nothing is called and the dialog stays open.
            InitPrecheck.run(new RetryCallback(this, dialog));
        }

        /**
         * Carries the clicked dialog so a later successful fetch can close it.
         */
        class RetryCallback implements ResultCallback<Void> {
            private final RetryClickListener listener;
            private final DialogInterface dialog;

            RetryCallback(RetryClickListener listener, DialogInterface dialog) {
                this.listener = listener;
                this.dialog = dialog;
            }

            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    // Re-enters `fetchConfig` on the same `InitTask`, so steps cached from the
                    // failed attempt are not requested again. A new failure opens a fresh dialog
                    // whose callback is the `RetryDismissCallback` below.
                    ConfigInitializer.this.fetchConfig(listener.activity, new RetryDismissCallback(this));
                }
            }

            /**
             * Receives either a successful config or a failure forwarded by a button on a dialog
             * opened by the retried fetch.
             */
            class RetryDismissCallback implements ResultCallback<AppConfig2> {
                private final RetryCallback retryCallback;

                RetryDismissCallback(RetryCallback retryCallback) {
                    this.retryCallback = retryCallback;
                }

                @Override
                public void onResult(Result<AppConfig2> result) {
                    // Only success closes the retry dialog that started this attempt; on failure
                    // it stays up, and the newer dialog handles the user.
                    if (result.isSuccess()) {
                        retryCallback.dialog.dismiss();
                    }
                    // Forwards every outcome, success or failure, to the callback originally given
                    // to `fetchConfig`.
                    retryCallback.listener.callback.onResult(result);
                }
            }
        }
    }

    /**
     * Failures do not reach `callback` directly; they reach it only through the buttons of the
     * dialog shown for them. The task delivers results on the main looper, so the dialogs are
     * built on the main thread.
     */
    final void fetchConfig(final Activity activity,
                           final ResultCallback<AppConfig2> callback) {
        task.submit(new ResultCallback<AppConfig2>() {
            @Override
            public void onResult(Result<AppConfig2> result) {
                if (result.isSuccess()) {
                    // Stored before the callback runs, so code reached from the callback already
                    // sees the new config.
                    config = result.getData();
                    callback.onResult(result);
                } else if (result.isNetworkError()) {
                    // Network errors are treated as recoverable and offer a retry; every other
                    // failure only offers to quit.
                    showRetryDialog(activity, callback, result);
                } else {
                    showQuitDialog(activity, callback, result);
                }
            }
        });
    }

    /**
     * Offers a single quit button. Pressing it closes the dialog and passes the original error
     * code and message on, wrapped as an `AppConfig2` result.
     */
    private void showQuitDialog(Activity activity, final ResultCallback<AppConfig2> callback,
                                final Result<?> result) {
        new AppDialog(activity, new AbsDialog.Builder()
                        .setMessage(result.getMessage())
                        .setNegativeButton(ResUtils.getStringId("m4399_ope_quit_game"),
                                new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        callback.onResult(
                                                new Result<AppConfig2>(result));
                                    }

                                })).show();
    }

    /**
     * The second button depends on the host config. In cloud mode, cancel reports a generic
     * `Result.FAILURE`. Otherwise, quit reports the original error.
     */
    private void showRetryDialog(Activity activity, final ResultCallback<AppConfig2> callback,
                                 final Result<?> result) {
        AbsDialog.Builder builder = new AbsDialog.Builder();
        builder.setNegativeButton(ResUtils.getStringId("m4399_ope_retry"),
                new RetryClickListener(activity, callback));

        // Reads the host `OperateConfig` through `SdkHolder`, which must already hold a config
        // when a network error occurs.
        if (SdkHolder.getInstance().getConfig().isForCloud()) {
            builder.setPositiveButton(ResUtils.getStringId("m4399_action_cancel"),
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            callback.onResult(
                                    new Result<AppConfig2>(Result.FAILURE));
                        }

                    });
        } else {
            builder.setPositiveButton(ResUtils.getStringId("m4399_ope_quit_game"),
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This branch does not dismiss the dialog before reporting.
                            callback.onResult(new Result<AppConfig2>(result));
                        }

                    });
        }

        new AppDialog(activity, builder).show();
    }

    /**
     * Must run before `fetchConfig`, because `fetchConfig` submits to `task`. Building the task
     * also builds its conf-init request body from the current device info.
     */
    public void start(Activity activity, final ResultCallback<AppConfig2> callback) {
        task = new InitTask();
        fetchConfig(activity, callback);
    }

    /**
     * The function switch response counts as successful only when the header has code 200 and a
     * non-empty "result" field.
     */
    static class FuncSwitchResponse implements ResponseParser {
        JSONObject data;

        @Override
        public boolean isSuccess(int stateCode, JSONObject header) {
            return new JsonValidator()
                    .addEquals(200, "code")
                    .addNotEmpty("result")
                    .check(header);
        }

        @Override
        public void parse(JSONObject data) {
            // A null payload is stored as an empty object, so the later `setFuncSwitch` call gets
            // an object rather than null.
            this.data = (data == null ? new JSONObject() : data);
        }
    }

    /**
     * The conf-init response only needs code 200 in the header; the payload may be absent.
     */
    private static class ConfInitResponse implements ResponseParser {
        boolean envEncrypted;
        JSONObject sdkCheck;

        JSONObject getSdkCheck() {
            // Falls back to an empty object when the payload had no "sdk_check" object or `parse`
            // got null.
            return (sdkCheck == null ? new JSONObject() : sdkCheck);
        }

        @Override
        public boolean isSuccess(int stateCode, JSONObject header) {
            return new JsonValidator()
                    .addEquals(200, "code")
                    .check(header);
        }

        @Override
        public void parse(JSONObject data) {
            if (data != null) {
                // Only the value 1 enables encryption; a missing key defaults to 0, which disables
                // it.
                envEncrypted = (data.optInt("env_encrypt", 0) == 1);
                sdkCheck = data.optJSONObject("sdk_check");
            }
        }
    }

    /**
     * Runs the three requests in a fixed order on the executor thread. Each completed response is
     * kept in a field, and a later `run` skips any step whose field is already set.
     */
    private static class InitTask implements Runnable {
        /**
         * Each of these three fields is null until its step succeeds; together they record how far
         * the chain has got.
         */
        ConfInitResponse checkResponse;
        FuncSwitchResponse funcSwitch;
        AppConfig2 confData;
        private ResultCallback<AppConfig2> callback;
        /**
         * Bound to the main looper, so both notify methods deliver callbacks on the UI thread,
         * whichever thread runs the task.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * The body is built once, when the task is created, from `buildInfoJson`, which holds no
         * user or agreement-gated fields.
         */
        private final RequestBuilder confInitRequest =
                RequestBuilder.post().setUrl("https://api.sdk.example/openapiv2/conf-init.html")
                        .addBodyParam("data", SdkProvider.getInstance().device.buildInfoJson());
        private final RequestBuilder funcSwitchRequest =
                RequestBuilder.post().setUrl("https://api.sdk.example/openapiv2/func-switch.html");
        private final RequestBuilder confRequest =
                RequestBuilder.post().setUrl("https://api.sdk.example/openapiv2/conf.html");

        /**
         * Switch data is merged into the config only at delivery time, so a cached `confData` is
         * combined with the current `funcSwitch` on every success.
         */
        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // `funcSwitch` is always set before this point, because `run` returns early
                    // whenever the switch step fails.
                    confData.setFuncSwitch(funcSwitch.data);
                    callback.onResult(new Result<AppConfig2>(
                            Result.SUCCESS, confData));
                }
            });
        }

        /**
         * Wraps any result type into an `AppConfig2` result, keeping its code and message.
         */
        private void notifyFailure(final Result<?> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new Result<AppConfig2>(result));
                }
            });
        }

        /**
         * Network failures and null results are skipped. Only server-side or parse failures are
         * sent with the device parameters that were posted.
         */
        private void reportInitError(Map<String, String> deviceBody, Result<?> result) {
            if (result == null || result.isNetworkError()) {
                return;
            }
            new ErrorReporter()
                    .action("init.config")
                    .params(deviceBody)
                    .statusCode(result.getCode())
                    .errorResponse(result.getMessage())
                    .report();
        }

        /**
         * Replaces the callback of any earlier submission; the latest caller receives the next
         * result.
         */
        void submit(ResultCallback<AppConfig2> callback) {
            this.callback = callback;
            Support.getExecutor().submit(this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // `encryptEnabled` on this provider decides how later device params are packed, so it
            // is set before any params are built.
            DeviceProvider holder = SdkProvider.getInstance().device;

            // Request encryption flag
            if (checkResponse == null) {
                // A failure here is passed on to the callback without being reported through
                // `reportInitError`.
                Result<ConfInitResponse> result = confInitRequest.executeAs(ConfInitResponse.class);
                if (!result.isSuccess()) {
                    notifyFailure(result);
                    return;
                }
                checkResponse = result.getData();
                // Env encryption flag
                holder.encryptEnabled = checkResponse.envEncrypted;
            }

            // Read only after the encryption flag is known. With encryption on, the params carry
            // an encrypted "env" value instead of the plain "device" JSON.
            final ParamMap<String, String> deviceParams = holder.getDeviceMap();

            // Request function switches
            if (funcSwitch == null) {
                // Device params are added to the reused builder each time this step runs.
                funcSwitchRequest.addBodyParams(deviceParams);
                Result<FuncSwitchResponse> result =
                        funcSwitchRequest.executeAs(FuncSwitchResponse.class);
                if (!result.isSuccess()) {
                    // Collect init failure
                    reportInitError(deviceParams, result);
                    notifyFailure(result);
                    return;
                }
                // Cached only on success, so a retry after a later failure skips this request.
                funcSwitch = result.getData();
            }

            // All three steps already succeeded in an earlier run, so the result is re-delivered
            // without another request.
            if (confData != null) {
                notifySuccess();
                return;
            }

            // Request server configs
            confRequest.addBodyParams(deviceParams);
            Result<AppConfig2> result = confRequest.executeAs(AppConfig2.class);
            if (result.isSuccess()) {
                confData = result.getData();
                // Attaches the "sdk_check" data from the first step, or an empty object if there
                // was none.
                confData.setSdkCheck(checkResponse.getSdkCheck());

                notifySuccess();
            } else {
                // Collect init failure
                reportInitError(deviceParams, result);
                notifyFailure(result);
            }
        }
    }
}
