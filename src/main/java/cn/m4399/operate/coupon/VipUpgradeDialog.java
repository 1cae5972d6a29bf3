/*
 * Presents a NoticeData as a dialog with a title, tips, a button and a grid of benefit items bound
 * by VipUpgradeItemHolder. initData records a show timestamp in the coupon cache, fills the views
 * and wires four click targets. The main button and the close icon both go through
 * markReadAndDismiss, which reports the notice as read on a background thread. For notices fetched
 * with connects, it also hands control back to the coupon popup flow. The grid cannot scroll until
 * expandEquity unlocks it and resizes it with fitGridHeight.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import cn.m4399.operate.StatHelper;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.util.ResUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class VipUpgradeDialog extends AbsDialog {

    private final VipNoticeManager.NoticeData data;
    /**
     * False means scrolling is blocked: the touch listener consumes move events until expandEquity
     * sets this to true, and nothing sets it back.
     */
    private boolean scrollLocked;
    /**
     * Whether the notice was fetched with connects; on dismissal it continues into the coupon
     * popup flow, and it is passed on to ViceDialog.
     */
    private final boolean fromConnect;

    VipUpgradeDialog(Activity activity, VipNoticeManager.NoticeData data, boolean fromConnect) {
        super(
                activity,
                new Builder()
                        .setMessage(ResUtils.getLayoutId("m4399_ope_vip_upgrade_dialog"))
                        .setWidth(ResUtils.getDimenId("m4399_operate_vip_upgrade_dialog_width"))
                        .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.fromConnect = fromConnect;
        this.data = data;
        // Keeps the activity so getOwnerActivity can still open ViceDialog after this dialog is
        // dismissed.
        setOwnerActivity(activity);
    }

    /**
     * Left empty; all view setup happens in initData.
     */
    @Override
    protected void initViews() {
    }

    /**
     * Grids with fewer than three items keep their layout height. Larger grids get either a fixed
     * height (308 dp for VIP users with more than nine items, 208 dp for others with more than
     * six) or the sum of their row heights. Example: seven items in three columns for a VIP user
     * give rows starting at 0, 3 and 6; with 90 px items and 10 dp equal to 30 px, that is 3 × 120
     * = 360 px.
     */
    private void fitGridHeight(GridView gv) {
        Adapter adapter = gv.getAdapter();
        if (null == adapter) return;
        int count = adapter.getCount();
        if (count < 3) return;
        ViewGroup.LayoutParams params = gv.getLayoutParams();
        // A user counts as VIP when vipInfo is non-empty.
        boolean vip = !TextUtils.isEmpty(SdkProvider.getInstance().getUser().vipInfo);
        if ((vip && count > 9) || (!vip && count > 6)) {
            params.height = ResUtils.dipToPx(vip ? 308F : 208F);
        } else {
            // Sum the height of the first item of each row.
            int columns = gv.getNumColumns();
            int h = 0;
            for (int i = 0; i < adapter.getCount(); i += columns) {
                // Measure a fresh view, without a convertView.
                View itemV = adapter.getView(i, null, gv);
                // measure(0, 0) passes UNSPECIFIED specs, so the result is the item's natural
                // height, whatever the grid's current size.
                itemV.measure(0, 0);
                h += itemV.getMeasuredHeight();
                // Row spacing: 10dp
                h += ResUtils.dipToPx(10F);
            }
            params.height = h;
        }
        gv.setLayoutParams(params);
    }

    /**
     * Runs for both the main button and the close icon, so every dismissal through them sends the
     * read report.
     */
    private void markReadAndDismiss() {
        // When shown from connects, continue with the coupon popup flow.
        if (fromConnect) {
            CouponManager.getInstance().addHiddenPopup();
            CouponManager.getInstance().requestCouponPopup();
        }

        // Mark read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                // executeSync blocks, so the read request runs on its own thread instead of the UI
                // thread; its result is not used.
                RequestBuilder.post()
                        .setUrl("https://m.sdkapi.example/openapiv2/boxVip-read.html")
                        .addBodyParams(params)
                        .executeSync();
            }
        }).start();

        // Dismisses at once, without waiting for the read request.
        dismiss();
    }

    /**
     * Reports a stat event and unlocks scrolling. It then changes the visibility of the
     * background, equity, spread, silk, below, stroke and close views. Finally it enables the
     * scrollbar and resizes the grid to its content.
     */
    private void expandEquity() {
        StatHelper.report(122);
        scrollLocked = true;
        setViewHidden(ResUtils.getIdRes("m4399_ope_vip_upgrade_stationery_bg"), false);
        setViewVisible(ResUtils.getIdRes("m4399_ope_vip_upgrade_tv_equity"), false);
        setViewVisible(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_spread"), false);
        setViewHidden(ResUtils.getIdRes("m4399_ope_vip_upgrade_right_silk"), false);
        setViewHidden(ResUtils.getIdRes("m4399_ope_vip_upgrade_ll_below"), false);
        setViewHidden(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_stroke"), false);
        setViewHidden(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_close"), true);
        GridView gv = findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_gridview"));
        gv.setVerticalScrollBarEnabled(true);
        gv.canScrollVertically(-1);
        fitGridHeight(gv);
    }

    /**
     * Stores the current time in seconds under key "1" of the JSON kept at
     * CouponResponse.cacheKey, keeping any other keys; a missing or empty entry starts a new
     * object. A stored value that is not valid JSON throws, is printed and leaves the entry
     * unchanged, and the views are still filled.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initData() {
        try {
            JSONObject dayTime;
            if (TextUtils.isEmpty(PrefUtil.getString(CouponResponse.cacheKey(), null))) {
                dayTime = new JSONObject();
            } else {
                dayTime =
                        new JSONObject(PrefUtil.getString(CouponResponse.cacheKey(), null));
            }
            // Integer division drops milliseconds, e.g. 12345678 ms is stored as "12345".
            dayTime.put("1", String.valueOf(System.currentTimeMillis() / 1000));
            PrefUtil.putString(
                    CouponResponse.cacheKey(), String.valueOf(dayTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setContent
        setText(ResUtils.getIdRes("m4399_ope_vip_upgrade_dialog_tv_title"), data.title);
        setText(ResUtils.getIdRes("m4399_ope_vip_upgrade_dialog_tv_desc"), data.tips);
        setText(ResUtils.getIdRes("m4399_ope_id_btn_vip_upgrade_get"), data.buttonName);
        GridView gv = findViewById(ResUtils.getIdRes("m4399_ope_vip_upgrade_gridview"));
        // The scrollbar stays off until expandEquity turns it on.
        gv.setVerticalScrollBarEnabled(false);
        List<JSONObject> list = new ArrayList<>();
        // Entries that are not JSON objects become null in the list, since optJSONObject returns
        // null for them.
        for (int i = 0; i < data.content.length(); ++i) {
            list.add(data.content.optJSONObject(i));
        }
        gv.setAdapter(
                new ItemAdapter<>(
                        gv,
                        list,
                        VipUpgradeItemHolder.class,
                        ResUtils.getLayoutId("m4399_ope_vip_upgrade_dialog_item")));
        // Returning true consumes the event, so the grid never sees the move; other actions such
        // as taps still reach it.
        gv.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Block scrolling until the equity list is expanded.
                return (event.getAction() == MotionEvent.ACTION_MOVE) && !scrollLocked;
            }
        });

        setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vip open button clicked, mark vip info read.
                markReadAndDismiss();
                // Open vip dialog.
                StatHelper.report(123);
                // The stat is reported and the dialog dismissed even without a URL; only opening
                // ViceDialog is skipped.
                if (TextUtils.isEmpty(data.buttonUrl)) {
                    return;
                }
                // getOwnerActivity still returns the constructor's activity after dismiss.
                new ViceDialog(getOwnerActivity(), data.buttonUrl, true
                        , 2, fromConnect)
                        .show();
            }
        });
        setClickListener(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markReadAndDismiss();
            }
        });
        setClickListener(ResUtils.getIdRes("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandEquity();
            }
        });
        setClickListener(ResUtils.getIdRes("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandEquity();
            }
        });
        // Reported on each initData call, after all views are bound.
        StatHelper.report(164);
    }
}
