/*
 * Shows an anti-addiction notice whose title, main text and tips come from a NoticeItem, with the
 * layout and size taken from the builder passed in. Inline anchor clicks in any of the three texts
 * come back through onResult and are opened by DialogShower over the owner activity. Touches are
 * also passed to the floating-button controller.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.MotionEvent;

import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;

class NoticeDialog extends SecondaryDialog implements ResultCallback<String> {

    private final NoticeItem config;

    NoticeDialog(Activity activity, NoticeItem config, AbsDialog.Builder configBuilder) {
        super(activity, configBuilder);
        this.config = config;
        // Outside touches do not close the notice, and the owner activity is set because onResult
        // opens links over it.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override public void onResult(Result<String> result) {
        DialogShower.show(getOwnerActivity(), this, result.getData());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        SdkProvider.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Binds texts once the views exist, so the builder's layout must contain these three IDs.
     */
    @Override protected void initData() {
        AlignTextView title = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_title"));
        AlignTextView negative = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_destroy"));
        AlignTextView tips = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_tip"));
        // title
        title.setStyledText(config.title,
                ResUtils.getColorId("m4399_ope_color_333333"),
                4.5f, 16);
        // negative
        negative.setStyledText(config.content,
                ResUtils.getColorId("m4399_ope_color_ffa92d"),
                4.0f, 14);
        // tips
        tips.setStyledText(config.tips,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"),
                3.0f, 12);
        // link
        title.setOnALabelClick(this);
        negative.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        // The floating button is shown with the anti-addiction reason each time the notice is
        // bound.
        SdkProvider.getInstance().getFabController().showFab(FabManager.FabHideReason.ANTI);
    }
}
