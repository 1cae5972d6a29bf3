/*
 * Builds a notice dialog on the top activity with a title, a scrollable styled message and a close
 * button. initViews wires the close button and applies the width. initData fills the texts, makes
 * the select tip image toggle and reports event 165. The dialog is also its own ResultCallback: it
 * is set as the message's label-click handler, and onResult passes the top activity, itself and
 * the result data to DialogShower.show.
 */
package cn.m4399.operate.account.notice;

import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.StatHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.TextHelper;

/** 封装的公告界面。 */
public class NoticeDialog extends AbsDialog implements ResultCallback<String> {
    private final String title;
    private String message;

    /**
     * The activity is taken when the dialog is constructed, not when it is shown.
     */
    public NoticeDialog(String title, String message) {
        super(SdkProvider.getInstance().getTopActivity(),
                new Builder().setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                        .setMessage(ResUtils.getLayoutId("m4399_ope_notice_main_dialog"))
                        .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.title = title;
        this.message = message;
    }

    @Override
    public void onResult(Result<String> res) {
        DialogShower.show(SdkProvider.getInstance().getTopActivity(), this, res.getData());
    }

    @Override
    protected void initViews() {
        setClickListener(ResUtils.getIdRes("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        applyWidth();
    }

    @Override
    protected void initData() {
        // 设置公告文本
        ((MaxHeightScrollView) findViewById(ResUtils.getIdRes("m4399_ope_id_scroll_tip_text")))
                .setMaxHeight(ResUtils.getDimenId("m4399_operate_notice_dialog_max_height"));

        AlignTextView atvTitle = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_title"));
        // An empty title leaves the title view as the layout defines it.
        if (TextHelper.areNotEmpty(title)) {
            atvTitle.setStyledText(title, ResUtils.getColorId("m4399_ope_color_333333"), 4.0f,
                    16);
        }

        if (TextHelper.areNotEmpty(message)) {
            // 换行替换成 <br/>
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvMessage = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_message"));
            atvMessage.setStyledText(message,
                    ResUtils.getColorId("m4399_ope_color_666666"), 3.0f, 14);
            atvMessage.setOnALabelClick(this);
        }

        final ImageView selectTip = findViewById(ResUtils.getIdRes("m4399_ope_id_cb_select_not_tip"));
        // 添加点击监听
        setClickListener(ResUtils.getIdRes("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state flips on each tap of the container, not of the image itself.
                selectTip.setSelected(!selectTip.isSelected());
            }
        });
        StatHelper.report(165);
    }
}
