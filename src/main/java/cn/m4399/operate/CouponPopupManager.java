/*
 * Loads coupon popup data through a single shared instance and shows it in a NoticeDialog. When
 * that dialog is dismissed, or when the loader reports NO_POPUP, the VIP notice fetch runs next,
 * so the two notices come one after the other. Any other failure ends the chain without showing
 * anything.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class CouponPopupManager {
    private static final CouponPopupManager INSTANCE = new CouponPopupManager();

    private CouponPopupManager() {
    }

    public static CouponPopupManager getInstance() {
        return INSTANCE;
    }

    /**
     * 显示券的弹窗
     */
    public void show() {
        // DialogRecorder is reset before every load.
        DialogRecorder.reset();
        CouponPopupLoader.load(new ResultCallback<CouponPopupLoader.PopupData>() {
            @Override
            public void onResult(Result<CouponPopupLoader.PopupData> result) {
                if (result.isSuccess()) {
                    final CouponPopupLoader.PopupData info = result.getData();
                    final NoticeDialog dialog = new NoticeDialog(info.title, info.content);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            // The "don't show again" checkbox is read only when the dialog closes.
                            // If it is selected, the popup id is passed to markNoTip and a stat
                            // report is sent.
                            final ImageView cb = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_cb_select_not_tip"));
                            if (cb != null && cb.isSelected()) {
                                CouponPopupLoader.markNoTip(info.id);
                                StatHelper.report(166);
                            }
                            // The VIP notice fetch and the hidden-popup count run only after the
                            // coupon dialog has closed.
                            new VipNoticeManager().fetchNotice();
                            CouponManager.getInstance().addHiddenPopup();
                        }
                    });
                    dialog.show();
                } else if (result.getCode() == CouponPopupLoader.NO_POPUP) {
                    new VipNoticeManager().fetchNotice();
                }
            }
        });
    }
}
