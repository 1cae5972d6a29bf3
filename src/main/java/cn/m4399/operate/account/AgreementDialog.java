/*
 * Shows the server-provided agreement texts and acts on the button the user picks. Each button
 * carries an action string from the labels, and handleAgreementAction maps that string to
 * persisting the agreement, reporting refusal, or asking to quit, before calling the caller's
 * ResultCallback. Constructing the dialog marks in preferences that agreement is needed, and only
 * the "ok" path clears that mark. The dialog also listens for link clicks in its text views and
 * shows the linked content through DialogShower.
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
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

class AgreementDialog extends BaseDialog implements ResultCallback<String> {
    /**
     * Read in initData to fill the three text views.
     */
    private final LabelIndexResult agreement;

    AgreementDialog(final Activity activity, final LabelIndexResult labels,
                    final ResultCallback<Void> callback) {
        // The positive slot carries btnCancelName and runs btnCancelFunc, while the negative slot
        // carries the ok label and function. The action strings, not the slots, decide the
        // outcome. An empty or null name passes null as the button text.
        super(activity, new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setPositiveButton(TextUtils.isEmpty(labels.btnCancelName)
                                ? null : Html.fromHtml(labels.btnCancelName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAgreementAction(dialog, labels.btnCancelFunc, callback);
                            }
                        })
                .setNegativeButton(TextUtils.isEmpty(labels.btnOkName)
                                ? null : Html.fromHtml(labels.btnOkName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAgreementAction(dialog, labels.btnOkFunc, callback);
                            }
                        }));
        setOwnerActivity(activity);
        this.agreement = labels;
        // Set every time the dialog is built, so an unanswered or refused agreement keeps the flag
        // true.
        PrefUtil.putBoolean(
                "key_need_agree", true);
    }

    /**
     * Recognised actions are "ok", "cancel" and "kill_process". Any other string returns without
     * dismissing and without calling back, so the dialog stays open.
     */
    private static void handleAgreementAction(DialogInterface dialog, String action,
                                              ResultCallback<Void> callback) {
        AppConfig2 config = SdkProvider.getInstance().getConfig();
        Result<Void> r;
        switch (action) {
            case "ok":
                // Returns before dismissing, so the user can retry once online and the callback
                // has not yet fired.
                if (!Checks.isNetworkAvailable()) {
                    ActivityUtils.showToastRes(
                            ResUtils.getStringId("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();
                // With no config or intercept section nothing is persisted, yet the result is
                // still SUCCESS.
                if (config != null && config.intercept != null) {
                    // User agrees the protocol.
                    PrefUtil.putString("key_auth_agreement_protocol", config.intercept.agreementProtocol);

                    // Since the user have agreed the authentication protocol, so no need to show
                    // the agreement dialog in anymore.
                    PrefUtil.putBoolean("key_need_agree", false);

                    // Resources are released before the protocol value is handed to
                    // AgreementHelper.
                    SdkProvider.getInstance().releaseResources();
                    AgreementHelper.agreeProtocol(config.intercept.agreementProtocol);
                }

                r = Result.SUCCESS;
                break;
            case "cancel":
                dialog.dismiss();
                // Refusal reports code 1. The callback fires before the protocol string is stored,
                // and key_need_agree stays true, so the agreement is asked again next time.
                callback.onResult(new Result<Void>(1,
                        false, ResUtils.getStringId("m4399_ope_account_login_disagreement")));

                if (config != null && config.intercept != null) {
                    PrefUtil.putString("key_auth_agreement_protocol", config.intercept.agreementProtocol);
                }
                return;
            case "kill_process":
                dialog.dismiss();
                // Code 5 is the value the confirm callbacks treat as a request to exit the app.
                r = new Result<>(5,
                        false, ResUtils.getStringId("m4399_ope_quit_game"));
                break;
            default:
                return;
        }
        callback.onResult(r);
    }

    @Override
    public void onResult(Result<String> result) {
        // Receives the data of a clicked link in any of the three text views registered in
        // initData, and shows it over the owner activity set in the constructor.
        DialogShower.show(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final View placeholder = findViewById(ResUtils.getIdRes(
                "m4399_ope_id_agreement_placeholder"));

        // Hide the placeholder, then show it again after 500 ms.
        placeholder.setVisibility(View.GONE);
        // Runs every time focus changes, gaining or losing, so the placeholder briefly disappears
        // on each change.
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initData() {
        final MaxHeightScrollView msv =
                findViewById(ResUtils.getIdRes(
                        "m4399_ope_id_msv_read"));
        // The read area is capped at 70 dp converted to pixels; at a density of 3 that is 210 px.
        final int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70, ResUtils.getResources().getDisplayMetrics());
        msv.setMaxHeightIntValue(maxHeight);

        final AlignTextView title = findViewById(
                ResUtils.getIdRes("m4399_ope_id_atv_title"));
        final AlignTextView content = findViewById(
                ResUtils.getIdRes("m4399_ope_id_atv_content"));
        final AlignTextView readText = findViewById(
                ResUtils.getIdRes("m4399_ope_id_atv_read"));

        final int titleColor = ResUtils.getColorId("m4399_ope_color_333333");
        final int contentColor = ResUtils.getColorId("m4399_ope_color_333333");
        final int readTextColor = ResUtils.getColorId("m4399_ope_color_666666");
        title.applyText(agreement.title, titleColor, 4.5f, 16);
        content.applyText(agreement.content, contentColor, 4f, 14);
        readText.applyText(agreement.readText, readTextColor, 4f, 10);

        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        readText.setOnALabelClick(this);
    }
}
