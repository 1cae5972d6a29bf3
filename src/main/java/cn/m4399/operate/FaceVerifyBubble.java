/*
 * Builds and shows a floating banner for a face-verify popup, filling its title, aligned content
 * text and countdown from the payload. The bubble registers itself as the click callback for
 * labels in the content. onResult passes the clicked label's data to DialogShower.show, using the
 * activity stored by the last build call, so build must run first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

public class FaceVerifyBubble implements ResultCallback<String> {
    private Activity activity;

    public FloatBanner build(final Activity activity, FaceVerifyResult.PopupInfo payload) {
        this.activity = activity;

        final FloatBanner dialog = FloatBanner.create();
        View settingsView = Support.inflateView(ResUtils.getLayoutId("m4399_ope_face_verify_bubble"));
        dialog.setContentView(settingsView);

        TextView title = settingsView.findViewById(ResUtils.getIdRes("m4399_ope_id_fv_title"));
        final AlignTextView tips = settingsView.findViewById(ResUtils.getIdRes("m4399_ope_id_fv_content"));
        tips.setOnALabelClick(this);

        title.setText(payload.title);
        // An empty title is hidden rather than left as a blank row.
        title.setVisibility(TextUtils.isEmpty(payload.title) ? View.GONE : View.VISIBLE);
        tips.setAlignText(payload.content,
                ResUtils.getColorId("m4399_ope_color_deffffff"), 2.0f, 12);
        dialog.setCountdownText(payload.countdown.text, 0);

        // The banner gets a horizontal offset from DeviceUtils unless the config is landscape and
        // the device orientation reads 0, in which case it sits at x 0.
        dialog.setWidth(activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_width")))
                .setX(!SdkHolder.getInstance().getConfig().isLandscape() ||
                        DeviceUtils.getRotation() != 0 ? DeviceUtils.getNavBarHeight(false, activity) : 0)
                .show(true);
        return dialog;
    }

    @Override
    public void onResult(Result<String> result) {
        DialogShower.show(activity, this, result.getData());
    }
}
