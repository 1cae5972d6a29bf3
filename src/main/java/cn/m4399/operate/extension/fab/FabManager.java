package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.MessageApi;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.InfoCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.log.Logger;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Handles the floating button lifecycle and the user center dialog.
 */
public class FabManager implements FabFactory.FabRefreshListener, Observer {

    public static final Logger LOG = LoggerFactory.getLogger("Fab");

    private WeakReference<Activity> activityRef;

    private FloatingButton fab;
    private UserCenterDialog dialog;

    /**
     * Each hide reason owns one flag. hideFab sets only its own flag, and showFab clears only its
     * own flag, so the fab reappears only when the other flags that reason checks are also clear.
     */
    private boolean hiddenByFv;
    private boolean hiddenByUserCenter;
    private boolean hiddenByAssist;
    private boolean hiddenByRecord;
    private boolean hiddenByAccountSwitch;
    /** A show asked while no activity was alive (the login page closing): done on the next resume. */
    private boolean showPending;

    private boolean couponChecked = false;
    /**
     * Static, so it is shared by every FabManager instance. createFab and checkOrientationChanged
     * keep it updated.
     */
    private static int lastOrientation = -1;
    private long hideStartTime;

    private String currentUid;
    private boolean fabPromptShown = false;
    private boolean manualShow = false;

    /**
     * The manager learns of login, logout and account changes only through update(), so it must be
     * registered with the user manager here.
     */
    public FabManager(Observable userManager) {
        userManager.addObserver(this);
    }

    private NetworkChangeReceiver networkReceiver;
    private ActivityLifecycleAdapter lifecycleCallback;

    /**
     * Starts a chain of requests: the red dot request, then the coupon state, which leads to the
     * complaint prompt and then the new-reply check.
     */
    private void fetchFabConfig() {
        new RedDotRequest().requestRedDot(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (fab != null) {
                    if (result.isSuccess()) {
                        fab.setRedDotVisible(true);
                    }
                }
            }
        });

        fetchCouponState();
    }

    /**
     * checkNewReply runs before the success test, so the reply check happens even when this
     * request fails.
     */
    private void showComplaintPrompt() {
        new RecommendRequest().requestRecommend(new ResultCallback<JsonResponseHandler>() {
            @Override
            public void onResult(Result<JsonResponseHandler> result) {
                checkNewReply();
                if (!result.isSuccess()) {
                    return;
                }

                final JsonResponseHandler response = result.getData();

                // The tip is shown only when this returns false for the response's "time" value.
                boolean timeRead = new BallStateStore().checkAndMarkPrompt(
                        response.getJson().optString("time"));

                if (fab != null && !timeRead) {
                    final String url = response.getJson().optString("url");

                    // optString returns "" for a missing key, never null, so url.contains below
                    // cannot hit a null url.
                    if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                        StatHelper.report(153);
                    }

                    fab.showTip(
                            new FabFactory.FabDialogBuilder().setTitle(
                                    response.getJson().optString("title"))
                                    .setContent(response.getJson().optString("content"))
                                    .setReportType(ResUtils.getString(
                                            ResUtils.getStringId(
                                                    "m4399_ope_fab_report_type_custom_tip")))
                                    .setShowLink(!TextUtils.isEmpty(url)).setCancelable(true)
                                    .build(), new FabFactory.FabActionListener() {
                                @Override
                                public void onAction() {
                                    StatHelper.report(4);
                                    // With enterUc true the url opens in the user center;
                                    // otherwise it goes to an ACTION_VIEW intent on the host
                                    // activity.
                                    if (response.getJson().optBoolean("enterUc")) {
                                        if (dialog != null) {
                                            dialog.setContentVisible(false);
                                        }

                                        showUserCenterDialog(url);
                                        if (url.contains("#/gift")) {

                                            StatHelper.report(
                                                    152);
                                        }
                                    } else {
                                        final Intent browsing = new Intent();
                                        browsing.setAction(Intent.ACTION_VIEW);
                                        browsing.setData(
                                                Uri.parse(response.getJson().optString("url")));
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            activity.startActivity(browsing);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    private void checkNewReply() {
        new MessageApi().requestLatest(new ResultCallback<JsonResponseHandler>() {
            @Override
            public void onResult(Result<JsonResponseHandler> result) {
                if (fab == null || !result.isSuccess()) {
                    return;
                }

                final String id = result.getData().getJson().optString("id");
                // fabPromptShown limits this tip to one per login, because update() resets it only
                // on the login branch. Later results can still turn on the red dot when
                // isNotYetClicked is true.
                if (!fabPromptShown && !new BallStateStore().isNewMsgFrom(id)) {
                    fab.showTip(
                            new FabFactory.FabDialogBuilder().setContent(ResUtils.getString(
                                    ResUtils.getStringId("m4399_ope_fab_msg_prompt")))
                                    .setReportType(ResUtils.getString(
                                            ResUtils.getStringId(
                                                    "m4399_ope_fab_report_type_new_tip")))
                                    .setShowLink(true)
                                    .setCancelable(true).build(), new FabFactory.FabActionListener() {
                                @Override
                                public void onAction() {
                                    StatHelper.report(3);
                                    openComplaint(id);
                                }
                            });
                    fab.setRedDotVisible(true);
                    fabPromptShown = true;

                } else if (new BallStateStore().isNotYetClicked()) {
                    fab.setRedDotVisible(true);
                }
            }
        });
    }

    private SdkProvider getUserProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Also clears the FV and user-center hide flags, because logout goes through here and later
     * shows must not stay blocked by them.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.clearPage();
            dialog = null;
        }

        hiddenByFv = false;
        hiddenByUserCenter = false;
    }

    private void attachToProxy() {
        if (fab != null) {
            fab.attach(this);
        }
    }

    /**
     * A fab is tied to the activity it was built in. If the hash of its host differs from the
     * current activity, it is thrown away and rebuilt instead of refreshed.
     */
    private void ensureFab() {
        boolean activityChanged = fab != null && fab.getHostHash() != getActivity().hashCode();

        // Docked on the same host means nothing needs to change.
        if (isFabDocked() && !activityChanged) {
            return;
        }

        showPending = !Checks.isActivityAlive(getActivity());
        if (!getUserProvider().getConfig().assist.enabled || showPending) {
            return;
        }

        // If `fab` exist, and host activity changed, recreate it.
        if (fab != null) {
            Logger2.logDebugFormatted("[FAB] FAB proxy exist, game activity changed? %s", activityChanged);

            if (activityChanged) {
                fab = null;
            } else {
                fab.refresh();
                fab.updateLayout(false, false);
                return;
            }
        }

        createFab();
    }

    /**
     * Receivers are registered on the Application, so they outlive the activity. The lifecycle
     * callback removes both when an activity of the same class as getActivity() is destroyed. The
     * match is by class name, so another instance of that class also triggers it.
     */
    private void registerReceivers() {
        if (!getUserProvider().getConfig().assist.enabled || !getUserProvider().getUser()
                .isValid()) {
            return;
        }

        if (networkReceiver != null) {
            try {
                getActivity().getApplication().unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
                // Registered on another Application instance, which no longer holds it.
                e.printStackTrace();
            }
            getActivity().getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
            networkReceiver = null;
        }

        final IntentFilter action = new IntentFilter();
        action.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        getActivity().getApplication().registerReceiver(networkReceiver, action);

        getActivity().getApplication().registerActivityLifecycleCallbacks(
                lifecycleCallback = new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (showPending && !hiddenByAccountSwitch) {
                            ensureFab();
                            scheduleFabShow(false);
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        super.onActivityDestroyed(activity);
                        if (activity.getClass()
                                .getName()
                                .equals(getActivity().getClass().getName())) {
                            // The null check and the reset below keep the receiver from being
                            // unregistered twice.
                            if (networkReceiver != null) {
                                activity.getApplication().unregisterReceiver(networkReceiver);
                                activity.getApplication()
                                        .unregisterActivityLifecycleCallbacks(lifecycleCallback);
                                networkReceiver = null;
                            }
                        }
                    }
                });
    }

    private void openComplaint(final String id) {
        new MessageApi().requestPage("complaintList",
                new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        if (result.isSuccess()) {
                            InfoCenterDialog dialog =
                                    new InfoCenterDialog(getActivity(), ResUtils.getString(
                                            ResUtils.getStringId("m4399_ope_uc_information_center")),
                                            result.getData().getJson().optString("url"));
                            dialog.show();
                            new BallStateStore().markClicked();
                            new BallStateStore().saveNewMsg(id);
                            fab.setRedDotVisible(false);
                        } else {
                            ActivityUtils.showToastRes(
                                    ResUtils.getStringId("m4399_ope_coupon_network_abnormal"));
                        }
                    }
                });
    }

    /**
     * The close hint appears only when consumeFirstCreate returns true.
     */
    private void showCloseTip() {
        if (new BallStateStore().consumeFirstCreate()) {
            fab.showNotice(new FabFactory.FabDialogBuilder()
                    .setTitle(
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_fab_close_prompt")))
                    .setContent(ResUtils.getString(
                            ResUtils.getStringId("m4399_ope_fab_close_prompt_content")))
                    .setReportType(ResUtils.getString(
                            ResUtils.getStringId("m4399_ope_fab_report_type_sys_tip")))
                    .build());
        }
    }

    /**
     * Synchronized because both the delayed preload in scheduleFabShow and user actions replace
     * the dialog field.
     */
    private synchronized void showUserCenterDialog(final String url) {
        boolean ori = isOrientationChanged(false);

        // After an orientation change the cached dialog is dropped, and a new one is built with
        // ori set to true.
        if (ori) {
            if (dialog != null) {
                dialog.dismiss();
                dialog.clearPage();
            }
            dialog = null;
        }

        if (dialog == null) {
            dialog = new UserCenterDialog(getActivity(), url, "", false, ori);
        } else if (!dialog.isPreloaded()) {
            dialog.dismiss();
            dialog.clearPage();
            dialog = null;
            dialog = new UserCenterDialog(getActivity(), url, "", false, ori);
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Records when the user center closed, and clears only the USER_CENTER hide.
                hideStartTime = System.currentTimeMillis();
                showFab(FabHideReason.USER_CENTER);
            }
        });
        // Clear preloading before show, so the dialog now counts as a real open rather than the
        // invisible warm-up.
        dialog.setPreloading(false);
        dialog.show();
        if (fab != null) {
            fab.setRedDotVisible(false);
            hideFab(FabHideReason.USER_CENTER);
            fab.onUserCenterShown();
        }

        // hideStartTime stays 0 until the dialog is first cancelled, so the first open reports no
        // duration.
        if (hideStartTime > 800) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("duration", String.valueOf(System.currentTimeMillis() - hideStartTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatHelper.report(97, jsonObject.toString());
        }
    }

    /**
     * Off Wi-Fi the fab is attached at once, unless skipAttach is set. On Wi-Fi an invisible user
     * center dialog is shown for about 100 ms first. The dialog stays in the field afterwards, so
     * a later showUserCenterDialog may reuse it.
     */
    private synchronized void scheduleFabShow(boolean skipAttach) {
        if (!getUserProvider().getConfig().assist.enabled || !getUserProvider().getUser()
                .isValid()) {
            return;
        }

        if (!DeviceUtils.isWifiNetwork()) {
            if (!skipAttach) {
                attachToProxy();
            }
            return;
        }

        // Briefly show an invisible user center dialog, then re-attach the fab.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final String url = getUserProvider().getConfig().assist.url;
                dialog = new UserCenterDialog(getActivity(), url, "", true,
                        isOrientationChanged(false));

                try {
                    // The decor is hidden before show so the preload is never seen. Any failure is
                    // swallowed, which leaves the dialog field set.
                    dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    dialog.show();
                } catch (Throwable ignored) {
                }

                // This Runnable runs on the main looper, so the no-argument Handler also binds to
                // the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Checks.isActivityAlive(getActivity())) {
                            return;
                        }

                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                                // Visibility is restored after dismiss so that a later show of
                                // this same dialog is visible.
                                dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
                                attachToProxy();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Any earlier fab is destroyed before the new one is built. Failures are logged and reported,
     * never thrown to the caller.
     */
    private void createFab() {
        try {
            if (!getUserProvider().getConfig().assist.enabled ||
                    !Checks.isActivityAlive(getActivity())) {
                return;
            }

            if (fab != null) {
                fab.destroy();
            }

            FabFactory.FabLauncher launcher = FabFactory.create(getActivity())
                    .setStyle(SdkHolder.getInstance().getConfig().getPopLogoStyleCode())
                    .setPosition(SdkHolder.getInstance().getConfig().getPopWinPosition() == null ? -1 :
                            SdkHolder.getInstance().getConfig().getPopWinPosition().ordinal());
            fab = new FloatingButton(launcher);

            // A new fab starts hidden while the FV or assist flag is set. The user-center and
            // record flags are not checked here.
            if (!(hiddenByFv || hiddenByAssist)) {
                fab.show();
            }

            showCloseTip();
            fetchFabConfig();
            lastOrientation = getActivity().getRequestedOrientation();
        } catch (Exception e) {
            LOG.error("create fab failed {0}", e.getMessage());
            new ErrorReporter().action("operate.popwindow.create").error(e).report();
            e.printStackTrace();
        }
    }

    private void fetchCouponState() {
        getUserProvider().getCouponManager()
                .requestState(new ResultCallback<Response>() {
                    @Override
                    public void onResult(Result<Response> result) {
                        // The coupon tip is shown at most once per login: only for response code
                        // 200, and only while couponChecked is false. update() resets
                        // couponChecked on login.
                        if (result.getData() != null && result.getData().toJson()
                                != null && result.getData()
                                .toJson()
                                .optInt("code", 0) ==
                                200 && !couponChecked) {
                            couponChecked = true;
                            int remain = getUserProvider().getCouponManager()
                                    .getDelaySeconds();
                            String content;
                            if (fab == null) {
                                return;
                            }

                            // Uses integer division with a floor of one minute. For example, 59 s
                            // gives m 0 and min 1, and 150 s gives min 2. A remain of exactly 0
                            // uses the "receive" text instead.
                            final int m = remain / 60;
                            final int min = m == 0 ? 1 : m;

                            if (remain == 0) {
                                content = ResUtils.getString(
                                        ResUtils.getStringId("m4399_ope_fab_delay_coupon_receive"));
                            } else {
                                content = ResUtils.getFormattedString(
                                        ResUtils.getStringId("m4399_ope_fab_delay_prompt"), min);
                            }

                            fab.showTip(
                                    new FabFactory.FabDialogBuilder().setContent(content)
                                            .setReportType(ResUtils.getString(
                                                    ResUtils.getStringId(
                                                            "m4399_ope_fab_report_type_coupon_tip")))
                                            .setShowLink(true)
                                            .build(), new FabFactory.FabActionListener() {
                                        @Override
                                        public void onAction() {
                                            final String url = getUserProvider().getConfig().couponPages.couponCenterUrl;
                                            new UserCenterDialog(getActivity(),
                                                    url, "", false,
                                                    isOrientationChanged(true)).show();
                                        }
                                    });
                        }
                        // Runs after every coupon response, except when the fab was null inside
                        // the 200 branch; then the return above skips the complaint prompt.
                        showComplaintPrompt();
                    }
                });
    }

    /**
     * Uses the weak reference when it is set, otherwise the provider's current activity. A cleared
     * weak reference yields null.
     */
    public Activity getActivity() {
        return activityRef == null ? getUserProvider().getTopActivity() : activityRef.get();
    }

    public boolean isFabShowing() {
        if (fab != null) {
            return fab.isShowing();
        }
        return false;
    }

    public boolean isPortrait() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getActivity().getRequestedOrientation() ==
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isFabExpanded() {
        if (fab != null) {
            return fab.isExpanded();
        }

        return false;
    }

    public boolean isFabDocked() {
        if (fab != null) {
            return fab.isDocked();
        }

        return false;
    }

    /**
     * Works only when the fab is docked. manualShow then stops refreshIfNeeded until onRefresh
     * clears it.
     */
    public void showUserCenterManually() {
        if (!isFabDocked()) {
            return;
        }
        manualShow = true;

        StatHelper.report(5);
        showUserCenterDialog(SdkProvider.getInstance()
                .getConfig().assist.url);
    }

    public void resetFabPosition() {
        if (fab != null) {
            fab.resetPosition();
        }
    }

    public void collapseFab() {
        if (fab != null) {
            fab.collapse(false);
        }
    }

    @Override
    public void onRefresh() {
        manualShow = false;
        new BallStateStore().markClicked();

        StatHelper.report(5);
        showUserCenterDialog(getUserProvider().getConfig().assist.url);
    }

    public void dispatchTouch(MotionEvent event) {
        if (fab != null) {
            fab.dispatchTouch(event);
        }
    }

    /**
     * CENTER_SET_HIDE and ASSIST_HIDE_DIALOG share the hiddenByAssist flag and pass true to hide.
     * ANTI has no case here, so hiding for ANTI does nothing.
     */
    public void hideFab(FabHideReason reason) {
        LOG.info("hide fab by {0}", reason);
        switch (reason) {
            case FV:
                hiddenByFv = true;
                if (fab != null) {
                    fab.hide(false);
                }
                break;
            case USER_CENTER:
                hiddenByUserCenter = true;
                if (fab != null) {
                    fab.hide(false);
                }
                break;
            case CENTER_SET_HIDE:
            case ASSIST_HIDE_DIALOG:
                hiddenByAssist = true;
                if (fab != null) {
                    fab.hide(true);
                }
                if (reason == FabHideReason.ASSIST_HIDE_DIALOG) {
                    StatHelper.report(2);
                }
                break;
            case RECORD:
                hiddenByRecord = true;
                if (fab != null) {
                    fab.hide(false);
                }
                break;
            case ACCOUNT_SWITCH:
                hiddenByAccountSwitch = true;
                if (fab != null) {
                    fab.hide(false);
                }
                break;
        }
    }

    public enum FabHideReason {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG, RECORD, CENTER_SET_HIDE, ACCOUNT_SWITCH
    }

    /**
     * A response without "assist_switch" keeps the current enabled value.
     */
    public void applyLoginResult(JSONObject response) {
        if (getUserProvider().getConfig() != null) {
            getUserProvider().getConfig().assist.enabled = response.optBoolean("assist_switch",
                    getUserProvider().getConfig().assist.enabled);
        }
    }

    public void saveHideChoice(boolean hideOnStartUp) {
        HideFabDialog.saveChoice(hideOnStartUp);
    }

    public void updateFabInfo(boolean visible, String text, String picUrl) {
        if (fab != null) {
            fab.updateInfo(visible, text, picUrl);
        }
    }

    /**
     * Stores the new orientation, so a second call returns false until the orientation changes
     * again. It can also schedule a fab show as a side effect.
     */
    public boolean isOrientationChanged(boolean scheduleFabShow) {
        boolean changed = false;
        int requestedOrientation = getActivity().getRequestedOrientation();
        if (lastOrientation != requestedOrientation) {
            changed = true;
            lastOrientation = requestedOrientation;
            if (scheduleFabShow) {
                scheduleFabShow(false);
            }
        }

        return changed;
    }

    public void showFab(FabHideReason reason) {
        LOG.info("show fab by {0}", reason);

        // With no valid user only the RECORD flag is cleared. Other flags stay as they are, and
        // the fab is not shown.
        if (!SdkProvider.getInstance().isUserValid()) {
            if (reason == FabHideReason.RECORD) {
                hiddenByRecord = false;
            }
            return;
        }

        // The set of flags checked differs by reason. For example, FV, ASSIST and RECORD ignore
        // hiddenByAccountSwitch, while ACCOUNT_SWITCH checks only hiddenByAssist.
        switch (reason) {
            case FV:
                hiddenByFv = false;
                if (hiddenByUserCenter || hiddenByAssist || hiddenByRecord) {
                    return;
                }
                break;
            case USER_CENTER:
                hiddenByUserCenter = false;
                if (hiddenByFv || hiddenByAssist || hiddenByRecord || hiddenByAccountSwitch) {
                    return;
                }
                break;
            case ASSIST_HIDE_DIALOG:
                hiddenByAssist = false;
                if (hiddenByFv || hiddenByUserCenter || hiddenByRecord) {
                    return;
                }
                // The assist case restores the existing fab and returns, so it never calls
                // ensureFab.
                if (fab != null) {
                    fab.restore();
                }
                return;
            case RECORD:
                hiddenByRecord = false;
                if (hiddenByFv || hiddenByUserCenter || hiddenByAssist) {
                    return;
                }
                break;
            case ACCOUNT_SWITCH:
                hiddenByAccountSwitch = false;
                if (hiddenByAssist) {
                    return;
                }
                break;
            // ANTI clears no flag and is blocked only by the assist hide.
            case ANTI:
                if (hiddenByAssist) {
                    return;
                }

                // Keep the fab hidden while the recharge page is on top.
                ActivityManager am =
                        ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE));
                // getRunningTasks is deprecated since API 21 and from then on lists only the
                // caller's own tasks.
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if (cn.getClassName().equals(RechargeActivity.class.getName())) {
                    return;
                }

                if (fab != null) {
                    fab.collapse(true);
                }
                break;
            default:
                return;

        }

        ensureFab();
    }

    /**
     * Does nothing when there is no fab or while a manual open is active.
     */
    public void refreshIfNeeded(boolean needScheduleDelay) {
        if (fab != null) {
            if (!manualShow) {
                if (needScheduleDelay) {
                    fab.scheduleRefresh();
                } else {
                    showComplaintPrompt();
                }
            }
        }
    }

    /**
     * An empty uid means logout: hide, forget the uid and drop the dialog. A different uid while
     * one is known only hides the dialog content. The first uid, or a repeat of the current uid,
     * takes the login branch and resets the once-per-login flags.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel userModel = (UserModel) arg;
            if (TextUtils.isEmpty(userModel.uid)) {
                hideFab(FabHideReason.ACCOUNT_SWITCH);
                currentUid = null;
                dismissDialog();
            } else if (currentUid != null && !currentUid.equals(userModel.uid)) {
                if (!TextUtils.equals(userModel.uid, currentUid)) {
                    currentUid = userModel.uid;
                    if (dialog != null) {
                        dialog.setContentVisible(false);
                    }
                }
            } else {
                currentUid = userModel.uid;
                showFab(FabHideReason.ACCOUNT_SWITCH);
                scheduleFabShow(false);
                couponChecked = false;
                fabPromptShown = false;
                registerReceivers();
            }

            if (fab != null) {
                fab.collapse(false);
            }
        }
    }

    /**
     * Listen to the state of net, and attach the FAB when connected.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once.
         * firstSeen flips only on a broadcast that passes the Wi-Fi and dialog checks.
         */
        private boolean firstSeen;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            if (!DeviceUtils.isWifiNetwork()) {
                return;
            }

            // A new preload is scheduled only when no dialog exists, or the dialog is neither
            // showing nor preloaded.
            if ((dialog == null) || (!dialog.isShowing() && !dialog.isPreloaded())) {
                if (!firstSeen) { /* Ignore the first broadcast after registration. */
                    firstSeen = true;
                    return;
                }

                scheduleFabShow(true);
            }
        }
    }
}
