/*
 * Gates play behind cdkey activation and reports success through a ResultCallback. start succeeds
 * at once when a stored activation flag is set. Otherwise a saved cdkey is checked with the server
 * through TaskRunner.runWithLoading, and the activation dialog opens when there is no saved key or
 * the check fails. In the dialog the user can open the game box to get a key or enter one, and a
 * key that passes the local checksum and the server check is saved and success is notified. Both
 * notifyResult and the dialog do nothing once handled is true.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.util.storage.PrefUtil;

import org.json.JSONObject;

public class EaActivationHandler implements ActivationContract {
    private final Activity activity;
    /**
     * The latest activation dialog; kept so that a second request while it is showing is ignored.
     */
    private AbsDialog dialog;

    /**
     * Receives only success; failures lead to the dialog or a toast instead, and setCallback can
     * replace this after construction.
     */
    private ResultCallback<Void> callback;

    private boolean handled;

    EaActivationHandler(Activity context, ResultCallback<Void> result) {
        activity = context;
        callback = result;
    }

    /**
     * Stores the key only when it differs from the saved one, then notifies success; the stored
     * key sets neither flag that ActivationState reads.
     */
    private void onActivated(String cdk) {
        // Remember the cdkey so it is checked again on the next start
        if (!cdk.equals(loadSavedCdkey())) {
            saveCdkey(cdk);
        }
        notifyResult();
    }

    /**
     * Reports local failures synchronously and the server outcome later; the callback parameter
     * hides the field of the same name, so the result goes only to the caller's callback.
     */
    private void checkCdkey(String cdkey, final ResultCallback<Void> callback) {
        Result<Void> result = null;
        if (cdkey.length() > 0) {
            if (isValidCdkey(cdkey)) {
                // The millisecond timestamp is sent as time and is also part of the signed string,
                // so both must use this one value.
                String time = System.currentTimeMillis() + "";
                // The sign is the MD5 of a fixed prefix followed by cd_key and time joined with
                // ampersands, and it is sent alongside the device parameters.
                String sign = Md5Utils
                        .md5String("YOUR_SIGN_SECRET&cd_key=" + cdkey + "&time=" + time);
                RequestBuilder.post()
                        .setUrl("https://api.example/openapi/cdkey-check.html")
                        .addBodyParams(SdkProvider
                                .getInstance()
                                .getDeviceParams()
                                .with("cd_key", cdkey)
                                .with("time", time)
                                .with("sign", sign))
                        .sendAs(ResponseChecker.class, new ResultCallback<ResponseChecker>() {
                            @Override
                            public void onResult(Result<ResponseChecker> data) {
                                // Wraps the server result as a Result<Void>, whose success follows
                                // ResponseChecker.
                                callback.onResult(new Result<Void>(data));
                            }
                        });
            } else {
                result = new Result<>(0,
                        false,
                        ResUtils.getStringId("m4399_ea_activation_invalid"));
            }
        } else {
            result = new Result<>(0,
                    false,
                    ResUtils.getStringId("m4399_ea_activation_empty"));
        }

        // result is set only on the two local failure paths; on the network path the callback has
        // already been handed to the request.
        if (null != result) {
            callback.onResult(result);
        }
    }

    /**
     * Accepts keys of at least 10 characters whose last character equals the first character of
     * the MD5 string of all the others; for an 11-character key, characters 0 to 9 are hashed and
     * compared with character 10. Null or shorter input is rejected without hashing.
     */
    public static boolean isValidCdkey(CharSequence cdkey) {
        if (cdkey != null && cdkey.length() >= 10) {
            int length = cdkey.length() - 1;
            char checksum = Md5Utils.md5String(cdkey.subSequence(0, length).toString()).charAt(0);
            return cdkey.charAt(length) == checksum;
        }
        return false;
    }

    private void notifyResult() {
        if (!handled) {
            callback.onResult(Result.SUCCESS);
        }
    }

    /**
     * Verifies a saved key; on failure the saved key is kept and the dialog opens for manual
     * entry.
     */
    private void activateWithCdkey(final String cdkey) {
        TaskRunner.runWithLoading(activity, new NetworkTask<Void>() {
            @Override
            public void request(ResultCallback<Void> callback) {
                checkCdkey(cdkey, callback);
            }
        }, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> data) {
                if (data.isSuccess()) {
                    onActivated(cdkey);
                } else {
                    // Show dialog for reactivating
                    showDialogIfNotHandled();
                }
            }
        }).execute();
    }

    private String loadSavedCdkey() {
        return PrefUtil.getString("ea_activated_cdk", null);
    }

    private void saveCdkey(String cdkey) {
        PrefUtil.putString("ea_activated_cdk", cdkey);
    }

    /**
     * Opens the game box where the user can get a key, choosing the target by activation type: 1
     * and 3 open the home page, 2 a forum thread, 5 a game and 4 a page, while any other type only
     * shows a toast.
     */
    private void openGameBox() {
        AppConfig2.ActivationConfig config = SdkProvider.getInstance().getConfig().activation;
        try {
            switch (config.type) {
                case 1:
                case 3:
                    new GameBoxLauncher()
                            .setSource(ResUtils.getStringId("m4399_ope_game_box_from_ea"))
                            .openHome()
                            .setFallback(true)
                            .launch(activity);
                    break;
                case 2:
                    // forumId and threadId are parsed as integers, so a non-numeric value throws
                    // and ends in the error toast below.
                    new GameBoxLauncher()
                            .setSource(ResUtils.getStringId("m4399_ope_game_box_from_ea"))
                            .openThread(Integer.parseInt(config.forumId),
                                    Integer.parseInt(config.threadId),
                                    "")
                            .setFallback(true)
                            .launch(activity);
                    break;
                case 5:
                    new GameBoxLauncher()
                            .setSource(ResUtils.getStringId("m4399_ope_game_box_from_ea"))
                            .openGame(config.gameId)
                            .setFallback(true)
                            .launch(activity);
                    break;
                case 4:
                    new GameBoxLauncher()
                            .setSource(ResUtils.getStringId("m4399_ope_game_box_from_ea"))
                            .openPage(config.url, config.pageTitle)
                            .setFallback(true)
                            .launch(activity);
                    break;
                default:
                    ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ea_activation_type_unknown"));
                    break;
            }
            // Logged after every switch branch, including the unknown-type toast, but skipped when
            // launching throws.
            Analytics.onEvent("dujia-cdkey-yxh");
        } catch (Exception e) {
            LoggerFactory.logger.error("start game box failed", e);
            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ea_activation_launch_error"));
        }
    }

    /**
     * Does nothing while a dialog is showing; otherwise builds a new non-cancelable one, which
     * replaces any dismissed dialog.
     */
    private void showActivationDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ea_activation_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setCancelable2(false);

        //noinspection ConstantConditions
        dialog = new AbsDialog(activity, builder) {
            @Override
            protected void initViews() {
                // Config is read when the views are created, so the texts follow the config at
                // that moment.
                AppConfig2.ActivationConfig config = SdkProvider
                        .getInstance()
                        .getConfig().activation;
                setText(ResUtils.getIdRes("m4399_ea_activation_id_tv_dialog_title"),
                        config.title);
                setText(ResUtils
                        .getIdRes("m4399_ea_activation_id_tv_dialog_get_cdk_text"),
                        config.getCdkText);
                setText(ResUtils
                        .getIdRes("m4399_ea_activation_id_tv_dialog_confirm_text"),
                        config.confirmText);

                setClickListener(ResUtils
                        .getIdRes("m4399_ea_activation_id_btn_dialog_get_cdk"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openGameBox();
                            }
                        });

                // The anonymous click listeners need the dialog itself to read the input and to
                // dismiss it.
                final Dialog self = this;
                setClickListener(ResUtils
                        .getIdRes("m4399_ea_activation_id_btn_dialog_confirm"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String cdkey = ((TextView) self.findViewById(ResUtils.getIdRes
                                        ("m4399_ea_activation_id_cdk_edt_dialog_input")))
                                        .getText().toString();
                                // Checked directly rather than through TaskRunner; a failure
                                // leaves the dialog open for another attempt.
                                checkCdkey(cdkey, new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> data) {
                                        if (data.isSuccess()) {
                                            onActivated(cdkey);
                                            self.dismiss();
                                        }
                                        // The result's message is shown for success and failure
                                        // alike, and the event is logged on every attempt.
                                        ActivityUtils.showToast(data.getMessage());
                                        Analytics.onEvent("dujia-cdkey-jh");
                                    }
                                });
                            }
                        });
            }

            @Override
            protected void initData() {

            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Touches on the dialog are passed to the fab controller before normal handling.
                SdkProvider.getInstance().getFabController().dispatchTouch(event);
                return super.onTouchEvent(event);
            }
        };

        dialog.show();
    }

    private void showDialogIfNotHandled() {
        if (!handled) {
            showActivationDialog();
        }
    }

    @Override
    public void start() {
        // Either stored flag skips both the server check and the dialog.
        if (ActivationState.isActivated()) {
            notifyResult();
            return;
        }

        // A key saved by onActivated is checked with the server again on each start.
        String cdkey = loadSavedCdkey();
        if (cdkey != null) {
            activateWithCdkey(cdkey);
        } else {
            // Show dialog for activating
            showDialogIfNotHandled();
        }
    }

    @Override
    public void setCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    /**
     * Treats a response as successful when a JsonValidator expecting 100 under code accepts it;
     * nothing is parsed, since the result is Void.
     */
    private static class ResponseChecker implements ResponseParser {
        @Override
        public boolean isSuccess(int code, JSONObject content) {
            return new JsonValidator()
                    .addEquals(100, "code")
                    .check(content);
        }

        @Override
        public void parse(JSONObject content) {
            // Nothing here
        }
    }


    private static class ActivationState {
        /**
         * Whether an activation, with or without a cdkey, has been recorded before.
         */
        private static boolean isActivated() {
            // Reads ea_activated through PrefUtil and key_cdkey from the ea_pref store, and
            // nothing in this class writes either of them.
            return PrefUtil.getBoolean("ea_activated", false) || PrefUtil
                    .prefs("ea_pref")
                    .getBoolean("key_cdkey", false);
        }
    }
}
