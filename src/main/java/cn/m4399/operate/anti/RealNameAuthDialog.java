/*
 * Shows the real-name verification form, with name and ID inputs, a warning row, optional links
 * and a commit button, all filled from a TextPopup fetched earlier. onCreate looks up every view
 * and then runs bindViews to fill texts and visibility, then bindListeners to wire clicks. The
 * fields assigned in onCreate must exist before either method runs. Commit passes the inputs to
 * RealNameVerifier, which may hide, re-show or dismiss this dialog; its reply either notifies
 * closeCallback or writes the server message into the warning row. Inline anchor clicks in the
 * styled texts come back through onResult and are opened by DialogShower.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.TextPopup;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.component.HtmlFullScreenFragmentBuilder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.SimpleTextWatcher;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class RealNameAuthDialog extends SecondaryDialog
        implements View.OnClickListener, ResultCallback<String> {

    /**
     * Server-supplied texts, flags and URLs. They are read in bindViews and again on clicks, and
     * are never replaced after construction.
     */
    private final TextPopup authInfo;
    private EditText nameInput;
    private EditText identifyInput;
    private TextView commitButton;
    private AlignTextView warnTip;

    /**
     * Stored by the chained setters and attached to views in bindListeners, so they take effect
     * only if set before the dialog is first created.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener linkListener;
    private ResultCallback<Void> closeCallback;

    /**
     * Fixed in onCreate from whether closeCallback is set. It chooses between the bind and default
     * account items, and decides whether a successful commit notifies closeCallback.
     */
    private boolean hasCallback;
    private ImageView warnIcon;

    RealNameAuthDialog(Activity activity, TextPopup authInfo) {
        // The width dimension depends on the SDK orientation config, with separate resource names
        // for portrait and landscape.
        super(activity,
                new AbsDialog.Builder()
                        .setMessage(ResUtils.getLayoutId("m4399_ope_auth_dialog"))
                        .setWidth(ResUtils.getDimenId(
                                SdkHolder.getInstance().getConfig().isPortrait() ?
                                        "m4399_ope_aga_guest_auth_w_port"
                                        : "m4399_ope_aga_guest_auth_w_land")));

        // Needed because onResult, onClick and the verifier all use getOwnerActivity() as the host
        // for follow-up screens.
        setOwnerActivity(activity);

        this.authInfo = authInfo;
    }

    /**
     * Sets how strongly the window behind the dialog is dimmed. The value comes straight from
     * authInfo.dimAmount, so 0 leaves the background undimmed.
     */
    private void setDimAmount(float dim) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dim;
        window.setAttributes(params);
    }

    /**
     * Applies authInfo to views already found in onCreate. It reads hasCallback and the input and
     * button fields, so onCreate must assign those first.
     */
    private void bindViews(ImageView close, LinearLayout link,
                           TextView linkText, AlignTextView title,
                           AlignTextView warnTip, TextView nameLabel,
                           TextView identifyLabel, AlignTextView tip,
                           AlignTextView foreign, AlignTextView forum,
                           AlignTextView destroy) {
        // 关闭按钮
        close.setVisibility(TextUtils.isEmpty(authInfo.avatar.url) ? View.GONE : View.VISIBLE);
        // 账户
        TextPopup.Item linkItem = hasCallback ? authInfo.bindItem : authInfo.defaultItem;
        // INVISIBLE rather than GONE keeps the account row's space, so the header does not shift
        // when the item is hidden.
        link.setVisibility(linkItem.visible ? View.VISIBLE : View.INVISIBLE);
        linkText.setText(linkItem.text);
        // 标题
        title.setStyledText(authInfo.title,
                ResUtils.getColorId("m4399_ope_color_333333"),
                3f,
                15);
        // 提示
        warnIcon = findViewById(ResUtils.getIdRes("m4399_ope_id_iv_warn_tip"));
        warnTip.setStyledText(authInfo.warnText,
                ResUtils.getColorId("m4399_ope_color_ff5b45"),
                2f,
                12);
        // The icon shows only when warnType is 1; any other value hides it.
        warnIcon.setVisibility(authInfo.warnType == 1 ? View.VISIBLE : View.GONE);
        // The warning row stays visible if either the icon or the text is visible, using whatever
        // visibility setStyledText left on warnTip.
        findViewById(ResUtils.getIdRes("m4399_ope_id_ll_warn_tip"))
                .setVisibility((warnIcon.getVisibility() == View.VISIBLE
                        || warnTip.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        setTextOrHide(nameLabel, authInfo.nameLabel);
        setTextOrHide(identifyLabel, authInfo.identifyLabel);
        // Each input follows its label, so an empty label from the server hides the whole label
        // and field pair.
        nameInput.setVisibility(nameLabel.getVisibility());
        identifyInput.setVisibility(identifyLabel.getVisibility());

        nameInput.setHint(authInfo.nameHint);
        identifyInput.setHint(authInfo.identifyHint);
        // 温馨提示
        tip.setStyledText(authInfo.tip,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"),
                2f,
                13);
        // 境外身份
        foreign.setStyledText(authInfo.foreign.label,
                ResUtils.getColorId("m4399_ope_color_primary"),
                2f,
                13);
        // 问题链接
        forum.setStyledText(authInfo.link.name,
                ResUtils.getColorId("m4399_ope_color_primary"),
                2f,
                13);
        // Link.
        findViewById(ResUtils.getIdRes("m4399_ope_id_view_line"))
                .setVisibility((foreign.getVisibility() == View.VISIBLE
                        && forum.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        // The divider above appears only when both links show; this container appears when at
        // least one does.
        findViewById(ResUtils.getIdRes("m4399_ope_id_ll_link"))
                .setVisibility((foreign.getVisibility() == View.VISIBLE
                        || forum.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        // 提交
        setTextOrHide(commitButton, authInfo.commit.text);

        // The destroy text uses size 11, the smallest of the styled texts here.
        destroy.setStyledText(authInfo.destroy.text,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"),
                2f,
                11);
    }

    /**
     * Close and account rows use the injected listeners, while commit, foreign and forum go to
     * onClick. Inline anchors in every styled text go to onResult.
     */
    private void bindListeners(ImageView close, LinearLayout link,
                               AlignTextView title, AlignTextView warnTip,
                               AlignTextView tip, AlignTextView forum,
                               AlignTextView foreign, AlignTextView destroy) {
        // 关闭
        close.setOnClickListener(closeListener);
        // 账户
        link.setOnClickListener(linkListener);
        // 输入监听
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Commit is enabled only while both inputs hold text. One watcher serves both
                // fields, so an edit to either re-checks the pair.
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(identifyInput.getText()));
            }
        };
        nameInput.addTextChangedListener(textWatcher);
        identifyInput.addTextChangedListener(textWatcher);
        // 问题链接
        forum.setOnClickListener(this);
        // 提交
        commitButton.setOnClickListener(this);
        // 境外
        foreign.setOnClickListener(this);
        // link:1.title
        title.setOnALabelClick(this);
        // link:2.warn tip
        warnTip.setOnALabelClick(this);
        // link:3.tip
        tip.setOnALabelClick(this);
        // link:4.forum
        forum.setOnALabelClick(this);
        // link:5.foreign
        foreign.setOnALabelClick(this);
        // link:6.destroy
        destroy.setOnALabelClick(this);
    }

    /**
     * Empty or null text hides the view with GONE instead of showing an empty label.
     */
    private void setTextOrHide(TextView v, String text) {
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        }
    }

    /**
     * Must be called before show(), because the listener is attached during onCreate.
     */
    RealNameAuthDialog setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    RealNameAuthDialog setLinkListener(View.OnClickListener listener) {
        this.linkListener = listener;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        // AlignTextView anchor clicks deliver their target as the result data, which is shown over
        // the owner activity.
        DialogShower.show(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onClick(View v) {
        // IDs come from ResUtils at runtime, so the branches compare with if/else instead of a
        // switch.
        if (v.getId() == ResUtils.getIdRes("m4399_ope_id_tv_commit")) {
            // Commit.
            RealNameVerifier.verify(getOwnerActivity(), nameInput.getText().toString(),
                    identifyInput.getText().toString(),
                    this, null, new ResultCallback<RealNameVerifier.VerifyResult>() {
                        @Override
                        public void onResult(Result<RealNameVerifier.VerifyResult> result) {
                            // Closing the form on success is left to RealNameVerifier's account
                            // refresh. Here only closeCallback, when present, and the message
                            // toast run.
                            if (result.isSuccess()) {
                                // finish.
                                if (hasCallback) {
                                    closeCallback.onResult(Result.SUCCESS);
                                }
                                ActivityUtils.showToast(result.getMessage());
                            } else if (!TextUtils.isEmpty(result.getMessage())) {
                                // set warn tip.
                                warnTip.setWarnStyledText(result.getMessage(),
                                        ResUtils.getColorId("m4399_ope_color_ff5b45"),
                                        2f,
                                        12);
                                // The row visibility is recomputed as in bindViews, because the
                                // new warning text may have made warnTip visible. A failure with
                                // an empty message leaves the form unchanged.
                                findViewById(ResUtils.getIdRes("m4399_ope_id_ll_warn_tip"))
                                        .setVisibility((warnIcon.getVisibility() == View.VISIBLE
                                                || warnTip.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
        } else if (v.getId() == ResUtils.getIdRes("m4399_ope_id_atv_foreign")) {
            // Foreign.
            SdkProvider provider = SdkProvider.getInstance();
            // The foreign URL template is filled with uid, access token and game id in that order,
            // so its placeholders must follow the same order.
            UserModel user = provider.getUser();
            HtmlFullScreenFragmentBuilder.getInstance()
                    .setFragmentClass(UCFragment.class)
                    .setNavigation(HtmlFragment.NAVIGATION_BAR_INSIDE)
                    .setUrl(String.format(authInfo.foreign.urlFormat,
                            user.uid, user.accessToken,
                            provider.getConfig().gameInfo.gameId))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResUtils.getIdRes("m4399_ope_id_atv_link")) {
            // Link.
            ForumInfo info = authInfo.link;
            String url = info.url;
            // For the feedback address, device and account identifiers are appended with '&',
            // which relies on the URL already carrying a query string. Other URLs, including null,
            // are passed on unchanged.
            if (url != null && url.contains("my.example/feedback/")) {
                url += "&udid=" + SdkProvider.getInstance().getUdid()
                        + "&uid=" + SdkProvider.getInstance().getUser().uid
                        + "&accessToken=" + SdkProvider.getInstance().getUser().accessToken;
            }
            HtmlFullScreenFragmentBuilder.getInstance()
                    .setFragmentClass(UCFragment.class)
                    .setNavigation(HtmlFragment.NAVIGATION_BAR_INSIDE)
                    .setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not close it; only the close listener or the verifier's
        // refresh does.
        setCanceledOnTouchOutside(false);

        // Must run before bindViews, which picks the account item from this flag.
        hasCallback = this.closeCallback != null;

        // 关闭按钮
        final ImageView close = findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        // 账户
        final LinearLayout link = findViewById(ResUtils.getIdRes("m4399_ope_id_ll_account"));
        final TextView linkText = findViewById(ResUtils.getIdRes("m4399_ope_id_tv_account"));
        // 标题
        final AlignTextView title = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_title"));
        // 警告提示
        warnTip = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_warn_tip"));
        // 姓名 身份证
        final TextView nameLabel = findViewById(ResUtils.getIdRes("m4399_ope_id_tv_name"));
        final TextView identifyLabel = findViewById(ResUtils.getIdRes("m4399_ope_id_tv_identify"));
        // 温馨提示
        final AlignTextView tip = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_tip"));
        // 境外、问题链接
        final AlignTextView foreign = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_foreign"));
        final AlignTextView forum = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_link"));
        // 提交
        commitButton = findViewById(ResUtils.getIdRes("m4399_ope_id_tv_commit"));
        // 输入框
        nameInput = findViewById(ResUtils.getIdRes("m4399_ope_id_edt_name"));
        identifyInput = findViewById(ResUtils.getIdRes("m4399_ope_id_edt_identify"));
        // 注销
        final AlignTextView destroy = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_destroy"));

        // warnTip, commitButton and both inputs are assigned above, because both bind methods use
        // them through fields.
        bindViews(close, link, linkText, title, warnTip,
                nameLabel, identifyLabel, tip,
                foreign, forum, destroy);
        bindListeners(close, link, title, warnTip, tip, forum, foreign, destroy);

        // 遮罩透明
        setDimAmount(authInfo.dimAmount);
        // FAB
        SdkProvider.getInstance().getFabController().showFab(FabManager.FabHideReason.ANTI);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touches go first to the floating-button controller, which was shown at the end of
        // onCreate, and are then handled as usual.
        SdkProvider.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }
}
