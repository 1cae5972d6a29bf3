/*
 * Decides whether the user must accept a new agreement before login, and records that acceptance
 * with the server. checkAgreement compares the protocol stored under "key_auth_agreement_protocol"
 * with the one in the app config. When they differ, it fetches a notice, parses it into
 * ProtocolNotice and shows AgreementDialog, whose buttons end the flow through the caller's
 * callback. Accepting posts the protocol through agreeProtocol, and the static agreed and
 * retryCount fields let retryAgree resend that post after network errors.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.recovery.JsonValidator;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementHelper {
    /**
     * Becomes true only when the agreement post fails with a network error, and false again when a
     * post succeeds. It therefore marks a post that still has to be resent.
     */
    private static boolean agreed;
    // Max retry times 3.
    private static int retryCount = 0;

    /**
     * Posts the accepted protocol with the device parameters and the current uid. The first
     * network error leaves retryCount at 0, so nothing is resent until retryAgree is called. After
     * that, each further network error calls retryAgree again.
     */
    static void agreeProtocol(String agreement) {
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("protocol", agreement);
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        RequestBuilder.post()
                .setUrl("https://m.sdkapi.example/openapiv2/protocol-agree.html")
                .addBodyParams(params)
                .sendAsync(
                        new ResultCallback<Response>() {
                            @Override
                            public void onResult(Result<Response> result) {
                                if (result.isSuccess()) {
                                    agreed = false;
                                } else if (result.isNetworkError()) {
                                    agreed = true;
                                    if (retryCount > 0) retryAgree();
                                }
                            }
                        });
    }

    /**
     * Resends the stored protocol only while a network error is pending and fewer than three
     * resends have been made. The count rises after sendAsync returns, so counts 0, 1 and 2 give
     * three resends and 3 stops them. The private count is never reset, so the limit holds for the
     * whole process.
     */
    static void retryAgree() {
        if (!agreed || retryCount >= 3) return;
        agreeProtocol(PrefUtil.getString("key_auth_agreement_protocol", ""));
        retryCount++;
    }

    /**
     * Calls back SUCCESS at once when a non-empty stored protocol equals the configured one. A
     * missing config or agreement gives code 1 with the disagreement message. Otherwise the result
     * comes later, from the request or from the dialog.
     */
    static void checkAgreement(final Activity activity, final ResultCallback<Void> callback) {
        final String current = PrefUtil.getString("key_auth_agreement_protocol", "");
        AppConfig2 appConfig = SdkProvider.getInstance().getConfig();
        if (appConfig == null) {
            callback.onResult(
                    new Result<>(
                            1,
                            false,
                            ResUtils.getStringIdByName("m4399_ope_account_login_disagreement")));
            return;
        }
        AppConfig2.Agreement agreement = appConfig.agreement;
        if (agreement == null) {
            callback.onResult(
                    new Result<>(
                            1,
                            false,
                            ResUtils.getStringIdByName("m4399_ope_account_login_disagreement")));
            return;
        }
        String target = agreement.protocol;

        if (!TextUtils.isEmpty(current) && current.equals(target)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        // Ask the server for the protocol notice to show.
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("type", "1");
        params.put("protocol", current);
        RequestBuilder.post()
                .setUrl("https://m.sdkapi.example/openapiv2/protocol-notice.html")
                .addBodyParams(params)
                .sendAs(
                        ProtocolNotice.class,
                        new ResultCallback<ProtocolNotice>() {
                            @Override
                            public void onResult(Result<ProtocolNotice> result) {
                                if (result.isSuccess()) {
                                    new AgreementDialog(activity, result.getData(), callback).show();
                                } else {
                                    // A failed request that still carries code 200 lets login go
                                    // on, while any other code returns FAILURE.
                                    boolean offline = result.getCode() == 200;
                                    callback.onResult(offline ? Result.SUCCESS : Result.FAILURE);
                                }
                            }
                        });
    }

    /**
     * Shows the notice text with up to two buttons, and each button runs its parsed func name
     * through handleAction. The positive button carries the cancel text and func and the negative
     * one the ok ones. The dialog also receives link clicks from its texts.
     */
    private static class AgreementDialog extends BaseDialog implements ResultCallback<String> {
        private final ProtocolNotice notice;

        private AgreementDialog(
                Activity activity,
                final ProtocolNotice data,
                final ResultCallback<Void> callback) {
            super(
                    activity,
                    new AbsDialog.Builder()
                            .setMessage(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                            .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                            .setPositiveButton(
                                    TextUtils.isEmpty(data.cancelText)
                                            ? null
                                            : Html.fromHtml(data.cancelText),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleAction(data.cancelFunc, dialog, callback);
                                        }
                                    })
                            .setNegativeButton(
                                    TextUtils.isEmpty(data.okText)
                                            ? null
                                            : Html.fromHtml(data.okText),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleAction(data.okFunc, dialog, callback);
                                        }
                                    }));
            setOwnerActivity(activity);

            this.notice = data;

            // Records that an agreement is waiting for the user. The ok action clears this flag,
            // while cancel and kill_process leave it set.
            PrefUtil.putBoolean("key_need_agree", true);
        }

        /**
         * Maps a func name from the notice to a result for the caller. An unknown name returns
         * without closing the dialog or calling back.
         */
        private static void handleAction(
                String action, DialogInterface dialog, ResultCallback<Void> callback) {
            Result<Void> result;
            switch (action) {
                case "ok":
                    // Without a network connection, only the toast is shown. The dialog stays open
                    // with no callback, so the user can press again.
                    if (!Checks.isNetworkAvailable()) {
                        ActivityUtils.showToastRes(
                                ResUtils.getStringIdByName("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    // The protocol is stored before the post, so a later checkAgreement treats it
                    // as accepted even if the post fails. That failed post can still be resent
                    // through retryAgree.
                    PrefUtil.putString(
                            "key_auth_agreement_protocol",
                            SdkProvider.getInstance().getConfig().agreement.protocol);
                    PrefUtil.putBoolean("key_need_agree", false);
                    SdkProvider.getInstance().releaseResources();
                    agreeProtocol(SdkProvider.getInstance().getConfig().agreement.protocol);
                    result = Result.SUCCESS;
                    break;
                case "cancel":
                    dialog.dismiss();
                    // Cancelling stores the protocol too, so the next checkAgreement finds it
                    // equal and passes without a dialog. This call still reports code 1.
                    PrefUtil.putString(
                            "key_auth_agreement_protocol",
                            SdkProvider.getInstance().getConfig().agreement.protocol);
                    result =
                            new Result<>(
                                    1,
                                    false,
                                    ResUtils.getStringIdByName(
                                            "m4399_ope_account_login_disagreement"));
                    break;
                case "kill_process":
                    dialog.dismiss();
                    // Code 5 carries the quit-game message. The protocol is not stored here, so
                    // the dialog is shown again next time.
                    result =
                            new Result<>(
                                    5,
                                    false,
                                    ResUtils.getStringIdByName("m4399_ope_quit_game"));
                    break;
                default:
                    return;
            }
            callback.onResult(result);
        }

        /**
         * Receives link clicks from the three texts, registered in initData, and shows the clicked
         * data through DialogShower over the owner activity.
         */
        @Override
        public void onResult(Result<String> result) {
            DialogShower.show(getOwnerActivity(), this, result.getData());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // Turn the reading tip visible after a while.
            final View view = findViewById(ResUtils.getIdRes("m4399_ope_id_agreement_placeholder"));
            // This runs on every focus change, so each gain or loss of focus hides the placeholder
            // and shows it again 500 ms later.
            view.setVisibility(View.GONE);
            view.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    },
                    500L);
        }

        @Override
        protected void initData() {
            MaxHeightScrollView scrollView =
                    findViewById(ResUtils.getIdRes("m4399_ope_id_msv_read"));
            // Caps the scroll view at 70 dp in pixels for the current density, for example 210 px
            // at density 3.
            scrollView.setMaxHeightIntValue(
                    (int)
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    70,
                                    ResUtils.getResources().getDisplayMetrics()));

            AlignTextView title = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_title"));
            AlignTextView content = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_content"));
            AlignTextView reading = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_read"));
            title.setTextStyle(notice.title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            content.setTextStyle(notice.content, ResUtils.getColorId("m4399_ope_color_333333"), 4f, 14);
            reading.setTextStyle(notice.readText, ResUtils.getColorId("m4399_ope_color_666666"), 4f, 10);

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            reading.setOnALabelClick(this);
        }
    }

    /**
     * When the server sends fewer than two buttons, the missing button fields keep an empty text
     * and a null func.
     */
    private static class ProtocolNotice implements ResponseParser {
        private String title;
        private String content;
        private String okText = "";
        private String cancelText = "";
        private String readText;
        private String okFunc;
        private String cancelFunc;

        /**
         * Accepts a body only when its code is 200 and its result field is not empty. The HTTP
         * code is not checked.
         */
        @Override
        public boolean isSuccess(int httpCode, JSONObject body) {
            return new JsonValidator()
                    .addEquals(200, "code")
                    .addNotEmpty("result")
                    .check(body);
        }

        @Override
        public void parse(JSONObject body) {
            this.title = body.optString("title");
            this.content = body.optString("content");
            this.readText = body.optString("read");

            JSONArray buttons = body.optJSONArray("buttons");
            // With two buttons, the first is the cancel one and the second the ok one.
            if (buttons != null) {
                JSONObject button;
                // With one button, only the ok fields are filled, so cancelText stays empty and
                // cancelFunc null. An empty array returns with both pairs at their defaults.
                // Buttons past the second are ignored.
                if (buttons.length() > 1) {
                    button = buttons.optJSONObject(0);
                    this.cancelText = button.optString("name");
                    this.cancelFunc = button.optString("func");

                    button = buttons.optJSONObject(1);
                } else if (buttons.length() > 0) {
                    button = buttons.optJSONObject(0);
                } else {
                    return;
                }
                this.okText = button.optString("name");
                this.okFunc = button.optString("func");
            }
        }
    }
}
