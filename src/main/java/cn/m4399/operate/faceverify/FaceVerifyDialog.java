/*
 * Shows the face-verification result popup built from a FaceVerifyData: a status icon, a styled
 * title and text, an optional help link, an optional change-account row, a close icon and two
 * buttons. Both buttons check the current user at click time and call the caller's listener only
 * for a valid user. The close, link and account handlers are given through chained setters and
 * attached in initViews. Links tapped inside the title or text come back through onResult.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

@SuppressWarnings("FieldCanBeLocal")
public class FaceVerifyDialog extends BaseDialog implements ResultCallback<String> {
    private final FaceVerifyData info;
    private View.OnClickListener closeListener;
    private View.OnClickListener doubtListener;
    private View.OnClickListener accountListener;

    /**
     * firstButtonLis and cancelLis are called with no null check once the user is valid, so both
     * must be given. The width dimen is chosen from the fab controller's orientation when the
     * dialog is built.
     */
    public FaceVerifyDialog(Activity ctx, final FaceVerifyData info,
                            final DialogInterface.OnClickListener firstButtonLis,
                            final DialogInterface.OnClickListener cancelLis) {
        super(ctx, new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ope_face_verify_status"))
                .setWidth(ResUtils.getDimenId(SdkProvider
                        .getInstance().getFabController().isPortrait() ? "m4399_ope_dialog_width_304" :
                        "m4399_ope_dialog_width_404"))
                .setPositiveButton(info.firstButton.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For an invalid user, a toast is shown and the dialog closes without the
                        // listener running.
                        if (SdkProvider.getInstance().getUser().isValid()) {
                            firstButtonLis.onClick(dialogInterface, i);
                        } else {
                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_user_invalid"));
                            dialogInterface.dismiss();
                        }
                    }
                }).setNegativeButtonText(info.secondButton.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (SdkProvider.getInstance().getUser().isValid()) {
                            cancelLis.onClick(dialogInterface, i);
                        } else {
                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_user_invalid"));
                            dialogInterface.dismiss();
                        }
                    }
                }));

        this.info = info;
        // onResult relies on getOwnerActivity returning this activity.
        setOwnerActivity(ctx);
    }

    @Override
    public void onResult(Result<String> result) {
        // The title and content views register this dialog as their label-click callback, so a
        // tapped label's data is passed to DialogShower together with the owner activity.
        DialogShower.show(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every focus change, gained or lost, hides the placeholder again and shows it 500 ms
        // later.
        super.onWindowFocusChanged(hasFocus);
        // 先隐藏占位视图，500毫秒后再显示
        final View positiveButton = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_placeholder"));
        positiveButton.setVisibility(View.GONE);
        positiveButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                positiveButton.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initViews() {
        final View account = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_ll_account"));
        TextView accountName = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_tv_account"));
        View close = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_iv_close"));
        View closePlaceholder = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_view_placeholder"));
        ImageView status = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_iv_status"));
        // Only success, fail and maintain set an image; limit (3) and any other code keep whatever
        // the layout gives the view.
        if (info.status == FaceVerifyRequester.FaceVerifyStatus.success.getCode()) {
            status.setImageResource(ResUtils.getDrawableId("m4399_ope_face_verify_success"));
        } else if (info.status == FaceVerifyRequester.FaceVerifyStatus.fail.getCode()) {
            status.setImageResource(ResUtils.getDrawableId("m4399_ope_face_verify_failure"));
        } else if (info.status == FaceVerifyRequester.FaceVerifyStatus.maintain.getCode()) {
            status.setImageResource(ResUtils.getDrawableId("m4399_ope_face_verify_maintenance"));
        }
        AlignTextView title = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_atv_status"));
        AlignTextView content = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_atv_narrative"));
        final TextView link = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_tv_doubt"));
        // The account row shows only when the change-account action has a name; its label is set
        // either way.
        account.setVisibility(TextUtils.isEmpty(info.changeAccountButton.name) ? View.GONE : View.VISIBLE);
        accountName.setText(info.changeAccountButton.name);
        account.setOnClickListener(accountListener);
        // Without a close func the close icon stays hidden. It is INVISIBLE when the account row
        // is visible, so it still takes its space. The placeholder shows only when the icon is
        // GONE. Example: no account name and no func gives account GONE, close GONE and
        // placeholder VISIBLE.
        if (TextUtils.isEmpty(info.closeButton.func)) {
            close.setVisibility(account.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            close.setVisibility(View.VISIBLE);
        }
        closePlaceholder.setVisibility(close.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        // The listener fields are read only in this method, so a setter called after the views are
        // built does not reach them.
        close.setOnClickListener(closeListener);
        // 标题使用更大的字号和行距
        title.setStyledText(info.title, ResUtils.getColorId("m4399_ope_color_333333"),
                4.5F, 16);
        content.setStyledText(info.content, ResUtils.getColorId("m4399_ope_color_333333"),
                4.0F, 14);
        if (TextUtils.isEmpty(info.link.name)) {
            link.setVisibility(View.GONE);
        } else {
            link.setVisibility(View.VISIBLE);
            // The link name is parsed as HTML, so it may carry markup.
            link.setText(Html.fromHtml(info.link.name));
            link.setOnClickListener(doubtListener);
        }
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }

    public FaceVerifyDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FaceVerifyDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FaceVerifyDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }
}
