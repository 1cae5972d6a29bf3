/*
 * Chooses and shows the upgrade dialog for an UpgradeModel on the current top activity. showDialog
 * tests the model in a fixed order: game-box download, game box installed, normal in-SDK upgrade.
 * If none matches it falls back to a one-button error dialog. Whichever dialog is built receives
 * the caller's dismiss listener. UpdateDialog shows version, notes, date and size and sends the
 * user to the game box; ExternalUpdateDialog reuses all of it and only changes the positive button
 * so it can open an external link.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.UpgradeStatistics;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.TextHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 游戏更新对话框。外部更新分强制更新和非强制更新两种情况。
 */
class UpgradeDialogs {
    static void showDialog(final UpgradeModel info,
                           final DialogInterface.OnDismissListener dismissListener) {
        // Dump upgrade model
        UpgradeManager.logger.debug("[Upgrade] {0}, {1}, {2}, {3}, {4}",
                info.getApkUrl(), info.getPatchUrl(), info.getVersionCode(), info.getStatus(),
                info.getExternalUrl());

        Activity activity = SdkProvider.getInstance().getTopActivity();
        Dialog dialog;
        // The order matters when several flags hold at once: a downloadable game box wins over an
        // installed one, and both win over an in-SDK upgrade.
        if (info.isGameBoxDownloadable()) {
            // 强制外部更新
            dialog = new UpdateDialog(activity, info);
        } else if (info.isGameBoxInstalled()) {
            // 可选外部更新
            dialog = new ExternalUpdateDialog(activity, info);
        } else if (info.isNormalUpgrade()) {
            // 支持 SDK 内更新
            dialog = new UpgradeDialog(activity, info);
        } else {
            // 异常
            dialog = createErrorDialog(activity);
        }

        // Set on every branch, the error dialog included, so the caller learns when any of these
        // dialogs is dismissed.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Shown when no upgrade route matches; its only button dismisses it, which also fires the
     * dismiss listener set in showDialog.
     */
    private static Dialog createErrorDialog(Activity activity) {
        return new AppDialog(activity,
                new AbsDialog.Builder()
                        .setMessage(ResUtils
                                .getStringId("m4399_ope_upd_check_error_unknown"))
                        .setPositiveButton(ResUtils
                                        .getStringId("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }));
    }

    /**
     * Sends the upgrade to the game box. info is package-visible so ExternalUpdateDialog can read
     * it; lastBackTime holds the time of the last back press that only showed the exit hint.
     */
    static class UpdateDialog extends AbsDialog {
        UpgradeModel info;
        private long lastBackTime = 0L;

        public UpdateDialog(Activity host, UpgradeModel model) {
            // Cancelable is derived from isCompel here and again in initViews, so a compulsory
            // update cannot be cancelled through the base dialog.
            super(host, new AbsDialog.Builder()
                    .setContentLayout(ResUtils.getLayoutId(
                            "m4399_ope_upgrade_dialog_redirect"))
                    .setWidth(ResUtils.getDimenId(
                            "m4399_dialog_width_medium"))
                    .setCancelable(!model.isCompel()));
            info = model;
            setOwnerActivity(host);
        }

        @Override
        protected void initViews() {
            setCancelable(!info.isCompel());
            // Outside touches never dismiss, even when cancelable, so a non-compulsory dialog
            // closes only through back or the later button.
            setCanceledOnTouchOutside(false);
            // 更新检测到的新的游戏版本号
            setTitle(ResUtils.getFormattedString(
                    ResUtils.getStringId(
                            ""),
                    info.getVersionName()));
            inflateStub(ResUtils.getIdRes(
                    "m4399_id_stub_positive_container"));

            // 稍后更新按钮仅在非强制更新的情况下显示
            if (!info.isCompel()) {
                // The negative container and divider are inflated only for optional updates, so a
                // compulsory dialog keeps a single button. The else branch gives that button the
                // single-button background so it spans both sides.
                inflateStub(ResUtils.getIdRes(
                        "m4399_id_stub_negative_container"));
                inflateStub(ResUtils.getIdRes(
                        "m4399_id_stub_vertical_divider"));

                // 稍后再说
                TextView actionNext = findViewById(
                        ResUtils.getIdRes("m4399_id_tv_negative"));
                actionNext.setText(ResUtils.getStringId(
                        "m4399_ope_upd_action_next_time"));
                actionNext.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            } else {
                // 占据两边位置
                findViewById(ResUtils.getIdRes(
                        "m4399_id_tv_positive")).setBackgroundResource(
                        ResUtils.getDrawableId(
                                "m4399_ope_support_dialog_btn_single_bg"));
            }

            bindPositiveButton();
        }

        @Override
        public void onBackPressed() {
            // For a compulsory update, back means exit: a press within 2000 ms of the last hinted
            // press dismisses and exits the app. Example: a hinted press at 10,000 ms and another
            // at 11,500 ms differ by 1,500 < 2000, so the app exits. A second press at 12,500 ms
            // would instead show the hint again and restart the window.
            if (info.isCompel()) {
                long current = System.currentTimeMillis();
                // 退出 App
                if (current - lastBackTime < 2000) {
                    dismiss();
                    AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
                } else {
                    ActivityUtils.showToastRes(ResUtils.getStringId(
                            ""));
                    lastBackTime = current;
                }
            } else {
                super.onBackPressed();
            }
        }

        @Override
        protected void initData() {
            fillInfo();

            // getDownloadSize is in bytes; dividing by 1024f * 1024f gives float megabytes, e.g.
            // 15,728,640 bytes becomes 15.0.
            String showSize = String.format(Locale.getDefault(),
                    "", info.getDownloadSize() / (1024f * 1024f));

            TextView tvDownloadSize = findViewById(ResUtils.getIdRes(
                    ""));
            tvDownloadSize.setVisibility(View.VISIBLE);
            // Only the formatted size inside the surrounding text is coloured with the primary
            // colour.
            tvDownloadSize.setText(
                    TextHelper.getStyledText(
                            ResUtils.getStringId(
                                    ""),
                            new Pair<String, CharacterStyle[]>(showSize,
                                    new CharacterStyle[]{
                                            new ForegroundColorSpan(
                                                    ResUtils.getColor(ResUtils
                                                            .getColorId(
                                                                    "m4399_ope_color_primary")))
                                    })));
        }

        protected void fillInfo() {
            TextView upgradeInfo = findViewById(ResUtils.getIdRes(
                    ""));
            // Html.fromHtml treats raw line breaks as whitespace, so removing CRLF pairs drops
            // only that whitespace; visible breaks must come from tags in the message.
            upgradeInfo.setText(Html.fromHtml(info.getUpgradeMsg().replaceAll("\r\n", "")));

            TextView time = findViewById(ResUtils.getIdRes(
                    ""));
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());

            // getDateline is given to Date as epoch milliseconds and shown as yyyy-MM-dd in the
            // default locale.
            time.setText(ResUtils.getFormattedString(
                    ResUtils.getStringId(
                            ""),
                    df.format(new Date(info.getDateline()))));
        }

        protected void bindPositiveButton() {
            TextView upgrade = findViewById(ResUtils.getIdRes(
                    "m4399_id_tv_positive"));
            upgrade.setText(ResUtils.getStringId(
                    "m4399_ope_upd_check_external_update"));
            // Each tap records action 0 and stat 66, then launches the game box for upgrade with
            // fallback enabled; the dialog itself stays open.
            upgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpgradeStatistics.onAction(0);
                    StatHelper.report(66);
                    new GameBoxLauncher()
                            .setSource(ResUtils
                                            .getStringId(
                                                    "m4399_ope_upd_check_external_update_trace"))
                            .forUpgrade().setFallback(true)
                            .launch(getOwnerActivity());
                }
            });
        }
    }

    /**
     * Keeps every layout, cancel and back rule of UpdateDialog; only the positive button's action
     * differs.
     */
    static class ExternalUpdateDialog extends UpdateDialog {
        public ExternalUpdateDialog(Activity host, UpgradeModel model) {
            super(host, model);
        }

        @Override
        protected void bindPositiveButton() {
            TextView externalUpdate = findViewById(ResUtils.getIdRes(
                    "m4399_id_tv_positive"));
            externalUpdate.setText(ResUtils.getStringId(
                    "m4399_ope_upd_check_external_update"));
            externalUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no external URL this acts like the parent button but records action 2.
                    // With a URL it records stat 67 and opens the URL full screen in
                    // OperateActivity, titled with the new version name.
                    if (TextUtils.isEmpty(info.getExternalUrl())) {
                        // 没有外部链接，仅发送消息
                        UpgradeStatistics.onAction(2);
                        StatHelper.report(66);
                        new GameBoxLauncher()
                                .setSource(ResUtils.getStringId(
                                                "m4399_ope_upd_check_external_update_trace"))
                                .forUpgrade().setFallback(true)
                                .launch(getOwnerActivity());
                    } else {
                        // 打开外部链接
                        UpgradeStatistics.onOpenLink();
                        StatHelper.report(67);
                        HtmlFragment.builder()
                                .setFragmentClass(HtmlFullScreenFragment.class)
                                .setTitle(ResUtils.getFormattedString(
                                        ResUtils
                                                .getStringId(
                                                        ""),
                                        info.getVersionName()))
                                .setUrl(info.getExternalUrl())
                                .start(getOwnerActivity(),
                                        OperateActivity.class);
                    }
                }
            });
        }
    }
}
