/*
 * Routes anti-addiction popups to dialogs shown over whichever activity is currently on top. Each
 * show method first looks up that activity and does nothing when there is none. Every dialog shown
 * is kept in one list, so isActive can inspect them all and clear can dismiss them all. Closing
 * buttons hand the same params map back to the host through showHint. Links go through open, which
 * looks the link's id up in params and picks a show method by the runtime type of the value it
 * finds. The floating banner and the loading dialog each live in a single field, so a new one
 * replaces the old.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.FaceVerifyBubble;
import cn.m4399.operate.FaceVerifyCallback;
import cn.m4399.operate.FaceVerifyHelper;
import cn.m4399.operate.FaceVerifyRequest;
import cn.m4399.operate.FaceVerifyResult;
import cn.m4399.operate.FloatBanner;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.StartNoticeInfo;
import cn.m4399.operate.TextPopup;
import cn.m4399.operate.WebPopup;
import cn.m4399.operate.component.HtmlFullScreenFragmentBuilder;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.faceverify.FaceVerifyData;
import cn.m4399.operate.faceverify.FaceVerifyDialog;
import cn.m4399.operate.faceverify.FaceVerifyNarrativeDialog;
import cn.m4399.operate.faceverify.FaceVerifyRequester;
import cn.m4399.operate.faceverify.PopupAction;
import cn.m4399.operate.faceverify.PopupDetail;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the popups the anti-addiction check names over the top activity. A closed popup lets the
 * manager go on (showHint); a "customonclick:" link opens the popup of that id from the params,
 * chosen by its type, any other link the forum page. A face-verify popup's buttons start the face
 * verification or open the popup they name.
 */
class AntiUiController {
    /**
     * Prefix that open strips to get a params key, e.g. "customonclick:p1" looks up the key "p1".
     */
    private static final String CUSTOM_LINK = "customonclick:";
    private final AntiAddictionManager host;
    /**
     * Each dialog passed through show stays here until clear runs. Dismissing a dialog does not
     * remove it, which is why isActive asks each one isShowing instead of checking the size.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * At most one banner at a time: showToast and showProductInfo dismiss the old one before
     * assigning. It is never added to dialogs, so isActive does not see it.
     */
    private FloatBanner banner;
    /**
     * Null while no loading dialog is up. setLoading creates one only when this is null, so
     * repeated show requests do not stack dialogs.
     */
    private Dialog loading;

    AntiUiController(AntiAddictionManager host) {
        this.host = host;
    }

    /**
     * Can be null when no activity is on top. The show methods check for that before building
     * anything.
     */
    private static Activity activity() {
        return SdkProvider.getInstance().getTopActivity();
    }

    /** Closes the popup and lets the manager go on; none for a button without text. */
    private DialogInterface.OnClickListener closer(CharSequence text, Map<String, Object> params) {
        // Empty or null button text gives a null listener, so no closing action is attached for
        // that button.
        return TextUtils.isEmpty(text) ? null : closer(params);
    }

    private DialogInterface.OnClickListener closer(final Map<String, Object> params) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the host is told, and the same params map goes
                // back so the host can continue the same check.
                dialog.dismiss();
                host.showHint(params);
            }
        };
    }

    private void show(Dialog dialog) {
        // Reports on every show, then records the dialog before showing it, so clear can reach it
        // even if it is showing.
        AntiReporter.reportEvent();
        dialogs.add(dialog);
        dialog.show();
    }

    void showSummary(final StartNoticeInfo info, Map<String, Object> params) {
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        // The dialog's link opens the forum page in info.link. Cancel and confirm both close and
        // continue, each only when its text is non-empty.
        show(new AntiAddictionDialog(activity, info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openForum(info.link);
            }
        }, closer(info.getCancelText(), params), closer(info.getConfirmText(), params)));
    }

    /**
     * linkListener may be null; open passes null when it shows a TextPopup from params.
     */
    void showPayment(TextPopup popup, final Map<String, Object> params, View.OnClickListener linkListener) {
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        final RealNameAuthDialog dialog = new RealNameAuthDialog(activity, popup);
        dialog.setLinkListener(linkListener).setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                host.showHint(params);
            }
        });
        show(dialog);
    }

    void showBanner(WebPopup popup, Map<String, Object> params, View.OnClickListener linkListener) {
        // A WebPopup is passed where a TextPopup is expected, so the banner popup is shown with
        // the same real-name dialog and the same close behaviour.
        showPayment(popup, params, linkListener);
    }

    void showNotice(PopupInfo info, final Map<String, Object> params) {
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        // A one-element array lets the callback reach the dialog that is being built in the same
        // expression. The slot is filled before show, so it is set by the time the shown dialog
        // calls back.
        final Dialog[] shown = new Dialog[1];
        shown[0] = new AntiDialog(activity, info, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                shown[0].dismiss();
                // Unlike the other popups, this one ends the check through onCheckFinished rather
                // than showHint; params are not used here.
                host.onCheckFinished();
            }
        });
        show(shown[0]);
    }

    void showToast(NoticeInfo info, final Map<String, Object> params) {
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        if (banner != null) {
            banner.dismiss();
        }
        // The banner's callback carries a link, which is resolved through open with the same
        // params.
        banner = BannerBuilder.buildBanner(activity, info, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                open(result.getData(), params);
            }
        });
    }

    void showOrder(final FaceVerifyData data, final Map<String, Object> params) {
        Activity activity = activity();
        if (activity != null) {
            final FaceVerifyDialog dialog = new FaceVerifyDialog(activity, data,
                    action(data.firstButton, params), action(data.secondButton, params));
            dialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close icon reuses closer. BUTTON_NEUTRAL is only a which value, and
                    // closer ignores it.
                    closer(params).onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            }).setDoubtListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(data.link.url, params);
                }
            });
            show(dialog);
        }
    }

    /**
     * A face-verify popup's button: its order starts the face verification, whose outcome the
     * server words as the status popup; its popup id opens that popup; exit_game quits the game;
     * any other closes the popup.
     */
    private DialogInterface.OnClickListener action(final PopupAction action, final Map<String, Object> params) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Checked in order: an order number wins over a popup id, which wins over the exit
                // function; anything else closes the popup.
                if (!TextUtils.isEmpty(action.orderNo)) {
                    FaceVerifyHelper.startFaceVerify(activity(), new FaceVerifyRequest(SdkProvider.getInstance().getUser().uid,
                            action.orderNo), new FaceVerifyCallback() {
                        @Override
                        public void onResult(int code, String message, String orderNo) {
                            // Result codes 0 and 201 count as success, every other code as fail.
                            // The status name is sent with the play scene, and whatever data comes
                            // back is shown through host.showWidget. This path does not dismiss
                            // the current dialog.
                            FaceVerifyRequester.FaceVerifyStatus status = code == 0 || code == 201
                                    ? FaceVerifyRequester.FaceVerifyStatus.success : FaceVerifyRequester.FaceVerifyStatus.fail;
                            FaceVerifyRequester.requestFaceVerify(dialog, status.name(), FaceVerifyRequester.ActionScene.play.value,
                                    new ResultCallback<FaceVerifyData>() {
                                        @Override
                                        public void onResult(Result<FaceVerifyData> result) {
                                            host.showWidget(result.getData(), params);
                                        }
                                    });
                        }
                    });
                } else if (!TextUtils.isEmpty(action.popupId)) {
                    // Dismissed first, so the named popup opens in place of this one rather than
                    // on top of it.
                    dialog.dismiss();
                    open(action.popupId, params);
                } else if ("exit_game".equals(action.func)) {
                    AppUtils.exitApp(activity());
                } else {
                    closer(params).onClick(dialog, which);
                }
            }
        };
    }

    void showProductInfo(cn.m4399.operate.faceverify.PopupInfo info, Map<String, Object> params) {
        Activity activity = activity();
        // Only the FaceVerifyResult.PopupInfo subtype builds a bubble; any other PopupInfo passed
        // here is ignored.
        if (activity != null && info instanceof FaceVerifyResult.PopupInfo) {
            if (banner != null) {
                banner.dismiss();
            }
            banner = new FaceVerifyBubble().build(activity, (FaceVerifyResult.PopupInfo) info);
        }
    }

    /** A link from a popup: the popup of that id in params, by its type, or the forum page. */
    void open(String link, Map<String, Object> params) {
        String id = link != null && link.startsWith(CUSTOM_LINK) ? link.substring(CUSTOM_LINK.length()) : link;
        // A null params map or a null id leaves popup null, which skips every typed branch below.
        Object popup = params == null || id == null ? null : params.get(id);
        // Types are tested in this order and the first match wins.
        if (popup instanceof NoticeItem) {
            Activity activity = activity();
            NoticeItem item = (NoticeItem) popup;
            if (activity != null) {
                show(new NoticeDialog(activity, item, new AbsDialog.Builder()
                        .setMessage(ResUtils.getLayoutId("m4399_ope_anti_notice_dialog"))
                        .setWidth(ResUtils.getDimenId("m4399_dialog_width_normal"))
                        .setNegativeButton(item.getCancelText(), closer(item.getCancelText(), params))
                        .setPositiveButton(item.getConfirmText(), closer(item.getConfirmText(), params))));
            }
        } else if (popup instanceof NoticeInfo) {
            showToast((NoticeInfo) popup, params);
        } else if (popup instanceof StartNoticeInfo) {
            showSummary((StartNoticeInfo) popup, params);
        } else if (popup instanceof TextPopup) {
            showPayment((TextPopup) popup, params, null);
        } else if (popup instanceof FaceVerifyData) {
            showOrder((FaceVerifyData) popup, params);
        } else if (popup instanceof cn.m4399.operate.faceverify.PopupInfo) {
            showProductInfo((cn.m4399.operate.faceverify.PopupInfo) popup, params);
        } else if (popup instanceof PopupDetail) {
            Activity activity = activity();
            PopupDetail detail = (PopupDetail) popup;
            if (activity != null) {
                show(new FaceVerifyNarrativeDialog(activity, detail, action(detail.firstButton, params),
                        TextUtils.isEmpty(detail.secondButton.name) ? null : action(detail.secondButton, params)));
            }
        } else if (popup == null && !TextUtils.isEmpty(id)) {
            ForumInfo forum = new ForumInfo();
            forum.url = id;
            openForum(forum);
        }
    }

    private static void openForum(ForumInfo forum) {
        Activity activity = activity();
        // A null forum or an empty url opens nothing.
        if (activity != null && forum != null && !TextUtils.isEmpty(forum.url)) {
            HtmlFullScreenFragmentBuilder.getInstance()
                    .setFragmentClass(BBSFragment.class)
                    .setNavigation(HtmlFragment.NAVIGATION_BAR_INSIDE)
                    .setUrl(forum.url)
                    .start(activity, OperateActivity.class);
        }
    }

    void setLoading(boolean show) {
        Activity activity = activity();
        // A show request while a loading dialog already exists, or while no activity is on top, is
        // ignored. A hide request goes to hideContent.
        if (show && loading == null && activity != null) {
            loading = new LoadingDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
            loading.show();
        } else if (!show) {
            hideContent();
        }
    }

    /**
     * Dismisses only the loading dialog; the popups tracked in dialogs are left alone.
     */
    void hideContent() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    boolean isActive() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    void clear() {
        for (Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        // The list is emptied after each dialog is dismissed, and the banner is nulled, so a later
        // isActive returns false.
        dialogs.clear();
        if (banner != null) {
            banner.dismiss();
            banner = null;
        }
        hideContent();
    }
}
