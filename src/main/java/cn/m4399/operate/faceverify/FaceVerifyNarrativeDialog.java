/*
 * Shows a narrative popup from a PopupDetail: a title, text and two buttons whose labels and
 * listeners go straight to the dialog builder, with no user check. Links tapped in either text
 * view reach onResult, which passes their data to DialogShower along with the owner activity set
 * in the constructor.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public class FaceVerifyNarrativeDialog extends BaseDialog implements ResultCallback<String> {
    private final PopupDetail info;

    public FaceVerifyNarrativeDialog(Activity ctx, final PopupDetail info,
                                     DialogInterface.OnClickListener firstButtonLis,
                                     DialogInterface.OnClickListener cancelLis) {
        super(ctx, new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ope_face_verify_narrative"))
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_big"))
                .setPositiveButton(info.firstButton.name, firstButtonLis)
                .setNegativeButtonText(info.secondButton.name, cancelLis));

        this.info = info;
        setOwnerActivity(ctx);
    }

    @Override
    public void onResult(Result<String> result) {
        DialogShower.show(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initViews() {
        AlignTextView title = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_atv_title"));
        AlignTextView content = findViewById(ResUtils.getIdRes("m4399_ope_id_fv_atv_content"));
        // With both texts present, each view gets its own style. Otherwise only the title view is
        // filled, with the title if it is non-empty and else the content, and the content view
        // keeps its layout text. Example: an empty title and content "A" shows "A" in the larger
        // title style.
        if (!TextUtils.isEmpty(info.title) && !TextUtils.isEmpty(info.content)) {
            title.setStyledText(info.title, ResUtils.getColorId("m4399_ope_color_333333"),
                    4.5F, 16);
            content.setStyledText(info.content, ResUtils.getColorId("m4399_ope_color_333333"),
                    4.0F, 14);
        } else {
            title.setStyledText(TextUtils.isEmpty(info.title) ? info.content : info.title, ResUtils.getColorId("m4399_ope_color_333333"),
                    4.5F, 16);
        }
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
    }
}
