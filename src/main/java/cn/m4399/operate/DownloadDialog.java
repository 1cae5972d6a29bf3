/*
 * Shows the game box download or upgrade prompt, taking title, button labels and tip text from the
 * GameBoxDownloader config, with the download set when isWifiState is true and the upgrade set
 * otherwise. The first button only closes the dialog and the second starts the given DownloadTask.
 * Both buttons report a trace action with the trace code and post BOX_DOWNLOAD_CLOSE, while
 * initViews posts BOX_DOWNLOAD_OPEN. The dialog registers itself as the label-click callback of
 * its text views, and onResult hands the result's data to DialogShower with the owner activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.TextHelper;
import cn.m4399.operate.m6.download.DownloadTask;
import cn.m4399.operate.util.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadDialog extends BaseDialog implements ResultCallback<String> {
    private final String text;

    DownloadDialog(final Activity activity,
                   final DownloadTask task,
                   final boolean isWifiState,
                   final String traceCode) {
        super(activity, new AbsDialog.Builder()
                .setMessage(ResUtils.getLayoutId("m4399_ope_box_download_dialog_layout"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setCancelable2(true)
                .setTitle2((isWifiState
                        ? GameBoxDownloader.getConfig().downloadDialog
                        : GameBoxDownloader.getConfig().upgradeDialog).title)
                .setPositiveButton((isWifiState ? GameBoxDownloader.getConfig().downloadDialog
                        : GameBoxDownloader.getConfig().upgradeDialog).firstButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Closing through the first button reports 197 for both the download and
                        // the upgrade variant.
                        reportTrace(197, traceCode);
                        EventBus.getDefault().post(CouponEvent.obtain(CouponEvent.BOX_DOWNLOAD_CLOSE));
                    }
                })
                .setNegativeButton((isWifiState ? GameBoxDownloader.getConfig().downloadDialog
                        : GameBoxDownloader.getConfig().upgradeDialog).secondButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Without a task the dialog still reports and posts the close event, but
                        // starts nothing and shows no toast.
                        if (task != null) {
                            task.start();
                            ActivityUtils.showToastRes(ResUtils.getStringId("m4399_download_toast_running"));
                        }

                        // 198 on Wi-Fi, 196 otherwise; with isWifiState false the report is action
                        // 196.
                        reportTrace(isWifiState ? 198 : 196, traceCode);
                        EventBus.getDefault().post(CouponEvent.obtain(CouponEvent.BOX_DOWNLOAD_CLOSE));
                    }
                }));
        // getTheme returns the same config the builder used, so the stored tips belong to the
        // variant chosen for the title and buttons.
        text = (isWifiState ? getTheme().downloadDialog : getTheme().upgradeDialog).tips;
        // Required because onResult reads the owner activity to pass it to DialogShower.
        setOwnerActivity(activity);
    }

    /**
     * Lets the caller supply title and buttons through its own builder; only layout, width and
     * cancelable are fixed here, and the given text takes the place of the config tips.
     */
    public DownloadDialog(Activity activity, AbsDialog.Builder builder, String text) {
        super(activity, builder
                .setMessage(ResUtils.getLayoutId("m4399_ope_box_download_dialog_layout"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setCancelable2(true));
        this.text = text;
        setOwnerActivity(activity);
    }

    /**
     * Wraps the trace code as intent_external_trace in a JSON string for StatHelper; on a
     * JSONException the stack trace is printed and nothing is reported. A null code yields an
     * empty object, since org.json drops null values.
     */
    public static void reportTrace(int action, String traceCode) {
        try {
            StatHelper.report(action, new JSONObject()
                    .put("intent_external_trace", traceCode)
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ThemeConfig getTheme() {
        return GameBoxDownloader.getConfig();
    }

    @Override
    public void onResult(Result<String> data) {
        DialogShower.show(getOwnerActivity(), this, data.getData());
    }

    @Override
    protected void initViews() {
        AlignTextView desc = findViewById(ResUtils.getIdRes("m4399_ope_box_download_dialog_content"));
        // Any empty text falls back to the upgrade tips, whichever variant supplied the title.
        desc.setContent(TextUtils.isEmpty(text) ? getTheme().upgradeDialog.tips : text,
                ResUtils.getColorId("m4399_ope_color_de000000"),
                2.0f, 14);
        desc.setOnALabelClick(this);

        // The logo and card block is set up only when TextHelper.areNotEmpty accepts both logo and
        // card.
        if (TextHelper.areNotEmpty(getTheme().logo, getTheme().card)) {
            setViewHidden(ResUtils.getIdRes("m4399_ope_box_download_dialog_card_ll"), true);
            NetworkImageView icon = findViewById(ResUtils.getIdRes("m4399_ope_box_download_dialog_NetIv"));
            icon.loadImage(getTheme().logo);

            AlignTextView extra = findViewById(ResUtils.getIdRes("m4399_ope_box_download_dialog_card_content"));
            extra.setContent(getTheme().card, ResUtils.getColorId("m4399_ope_color_bind_skip"), 2.0f, 11);
            extra.setOnALabelClick(this);
        }

        EventBus.getDefault().post(CouponEvent.obtain(CouponEvent.BOX_DOWNLOAD_OPEN));
    }
}
