/*
 * Shows a coupon popup built from a CouponResponse.CouponPopup. initData fills the title, button
 * labels and money tip. The tips button goes to handleJump, which opens the box app, a coupon web
 * page or a toast depending on the jump function string. The dialog observes SdkProvider from
 * construction until dismiss, and it closes itself and drops the coupon event listener when a
 * UserModel update arrives. initData, handleJump and getReportButtonName share one test for
 * coupon-use mode: a RechargeCallback is set on CouponManager and the popup has a non-empty
 * useButtonName.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.BoxJump;
import cn.m4399.operate.JumpSource;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.WebPageHelper;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.event.EventBus;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/** Coupon popup dialog. */
class CouponDialog extends AbsDialog implements Observer {
    /**
     * Popup data read by initData, report, handleJump and getReportButtonName; it is not
     * reassigned after construction.
     */
    private final CouponResponse.CouponPopup coupon;
    private String reportData;

    CouponDialog(Activity activity, Builder builder, CouponResponse.CouponPopup coupons) {
        super(activity, builder.setTheme(ResUtils.getStyleId(
                "m4399.Operate.Theme.Dialog.Content.Translucent")));

        coupon = coupons;

        setOwnerActivity(activity);
        // Paired with deleteObserver in dismiss; until then update receives every SdkProvider
        // notification.
        SdkProvider.getInstance().addObserver(this);
    }

    /**
     * Paints the text with a vertical gradient from colorFrom at y 0 to colorTo at one text-size
     * height; CLAMP keeps colorTo below that, for example on a second line. A missing view is
     * ignored.
     */
    void setTextGradient(int id, int colorFrom, int colorTo) {
        final TextView textView = findViewById(id);
        if (textView == null) {
            return;
        }
        float textSize = textView.getPaint().getTextSize();
        Shader shader = new LinearGradient(0, 0, 0, textSize,
                ResUtils.getColor(colorFrom),
                ResUtils.getColor(colorTo), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(shader);
        textView.invalidate();
    }

    /**
     * Builds the stat payload and sends it under statId. pop_type and btn_type are added only when
     * given, and btn_type is the string chosen by getReportButtonName. coupons is the id list
     * without brackets, so ids a and b give "a, b". coupon_num is always added.
     */
    void report(int statId, String value, String type) {
        try {
            JSONObject params = new JSONObject();

            if (!TextUtils.isEmpty(type)) params.put("pop_type", type);
            if (!TextUtils.isEmpty(value)) params.put("btn_type", ResUtils.getString(getReportButtonName(value)));

            if (coupon.couponIds != null && coupon.couponIds.size() > 0) {
                params.put("coupons", String.valueOf(coupon.couponIds).replace("[", "").replace("]", ""));
            }

            // put returns the same JSONObject, so the stored string holds every key added above.
            reportData = params.put("coupon_num", coupon.couponIds.size()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatHelper.report(statId, reportData);
    }

    /**
     * The item parameter shadows the coupon field, so this.coupon below refers to the popup.
     */
    void handleJump(CouponResponse.CouponPopup.CouponItem coupon, String jumpFunc,
                    String jumpUrl, boolean useCoupons) {
        final Activity activity = getOwnerActivity();

        String ids = "";
        // In coupon-use mode the callback gets onChecked(0, "") and no jump runs, whatever
        // jumpFunc says.
        if (useCoupons && CouponManager.getInstance().getCallback() != null
                && !TextUtils.isEmpty(this.coupon.useButtonName)) {
            CouponManager.getInstance().getCallback().onChecked(0, "");
            return;
        }

        switch (jumpFunc) {
            case "jump-to-game-box-activies":
                // The class id is the last path segment without its .html suffix, so a url ending
                // in /123.html gives 123.
                int classId = Integer.parseInt(
                        Uri.parse(jumpUrl).getLastPathSegment().replace(".html", ""));
                new BoxJump().setActivity(classId, jumpUrl).start(activity);
                break;
            case "jump-to-post-coupon":
                if (coupon != null) {
                    // String.valueOf of a JSONArray gives its JSON text; with a null item ids
                    // stays empty.
                    ids = String.valueOf(coupon.couponIdArray);
                }
                new BoxJump().setCouponIds(ids).setSource(new JumpSource().append(
                        ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_new_dialog_from"))
                ).append(ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_new_jump_to_from")))).start(activity);
                break;
            case "close_to_coupon":
                // Both close_to cases open a user-center web dialog on a URL taken from the SDK
                // config.
                openCouponPage(SdkProvider.getInstance().getConfig().couponPages.couponCenterUrl);
                break;
            case "close_to_mycoupon":
                openCouponPage(SdkProvider.getInstance().getConfig().couponPages.myCouponUrl);
                break;
            case "close_get":
                ActivityUtils.showToastRes(
                        ResUtils.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                break;
            default:
                break;
        }
    }

    /**
     * Opens a UserCenterDialog on url with hooks that keep coupon popups and the floating button
     * in step. onCreate posts USER_CENTER_OPEN, which CouponEventRegistrar uses to disable popups.
     * cancel shows the button again and posts USER_CENTER_CANCEL, which re-enables them.
     */
    private void openCouponPage(String url) {
        WebPageHelper.prepare(getOwnerActivity());
        (new UserCenterDialog(getOwnerActivity(), url, "", false, false) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                EventBus.getInstance().post(CouponEvent.obtain(CouponEvent.USER_CENTER_OPEN));
            }

            @Override
            public void cancel() {
                super.cancel();

                SdkProvider.getInstance().getFabController()
                        .showFab(FabManager.FabHideReason.USER_CENTER);
                EventBus.getInstance().post(CouponEvent.obtain(CouponEvent.USER_CENTER_CANCEL));
            }

            @Override
            public void show() {
                super.show();
                // Hides the floating button 100 ms after the web dialog shows, posted to the main
                // looper.
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SdkProvider.getInstance().getFabController()
                                .hideFab(FabManager.FabHideReason.USER_CENTER);
                    }
                }, 100);
            }
        }).show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Matches addObserver in the constructor, so a dismissed dialog gets no further update
        // calls.
        SdkProvider.getInstance().deleteObserver(this);
    }

    @Override
    protected void initViews() {
        // Close only dismisses and reports stat 202; no jump follows.
        setClickListener(ResUtils.getIdRes("m4399_ope_id_iv_coupon_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        StatHelper.report(202);
                    }
                });
        setClickListener(ResUtils.getIdRes("m4399_ope_id_btn_coupon_new_get_desc"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, reports 175, then follows the tips jump with no item
                        // and useCoupons false, so the coupon-use branch in handleJump is skipped.
                        dismiss();
                        StatHelper.report(175);
                        handleJump(null, coupon.tipsFunc, coupon.tipsUrl, false);
                    }
                });

        applyWidth();
    }

    @Override
    protected void initData() {
        setText(ResUtils.getIdRes("m4399_ope_id_tv_coupon_dialog_title"),
                Html.fromHtml(coupon.title));
        setText(ResUtils.getIdRes("m4399_ope_id_btn_coupon_new_get_desc"),
                coupon.tipsName);

        // With no money tip the bottom icon is set to GONE instead of showing empty text.
        if (TextUtils.isEmpty(coupon.tipsMoney)) {
            View bottomIcon = findViewById(
                    ResUtils.getIdRes("m4399_ope_new_coupon_bottom_icon"));
            if (bottomIcon != null) {
                bottomIcon.setVisibility(View.GONE);
            }
        } else {
            setText(ResUtils.getIdRes("m4399_ope_new_coupon_bottom_icon"),
                    coupon.tipsMoney);
        }

        // Uses the same condition as handleJump and getReportButtonName: with a callback and a
        // useButtonName the main button shows the use label.
        setText(ResUtils.getIdRes("m4399_ope_id_btn_coupon_get"),
                CouponManager.getInstance().getCallback() != null &&
                        !TextUtils.isEmpty(coupon.useButtonName) ? coupon.useButtonName :
                        coupon.buttonName);

        // hasCloseButton is true when the popup config had a btn_x object.
        setViewHidden(ResUtils.getIdRes("m4399_ope_id_iv_coupon_close"),
                coupon.hasCloseButton);
    }

    @Override
    public void update(Observable o, Object obj) {
        // Any UserModel notification closes the dialog and unregisters the coupon event listener
        // through CouponManager.
        if (obj instanceof UserModel) {
            dismiss();
            CouponManager.getInstance().unregisterEvents();
        }
    }

    /**
     * Returns a string resource id, not a name. Coupon-use mode always maps to the use label.
     * Otherwise jump functions map to h5, box, center or get, and unknown values fall back to get.
     */
    int getReportButtonName(String jumpFunc) {
        String btnName = "";
        if (CouponManager.getInstance().getCallback() != null &&
                !TextUtils.isEmpty(coupon.useButtonName)) {
            btnName =  "m4399_ope_coupon_report_btn_use";
        } else {
            switch (jumpFunc) {
                case "jump-to-game-box-activies":
                    btnName = "m4399_ope_coupon_report_btn_h5";
                    break;
                case "jump-to-post-coupon":
                    btnName = "m4399_ope_coupon_report_btn_box";
                    break;
                case "close_to_coupon":
                case "close_to_mycoupon":
                    btnName = "m4399_ope_coupon_report_btn_center";
                    break;
                case "close_get":
                default:
                    btnName = "m4399_ope_coupon_report_btn_get";
            }
        }
        return ResUtils.getStringId(btnName);
    }
}
