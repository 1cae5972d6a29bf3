/*
 * Drives the anti-addiction flow. init builds the UI controller, the data helper and the watchdog
 * around this object, and restart tears everything down and then starts watching again. The
 * watchdog's delayed report arrives in setEnabled. Each enabled report advances status and cycle
 * by step and stores the same amount per uid; when cycle crosses a multiple of the data helper's
 * interval, tickTask asks the data helper to check again. The AntiAddictionView methods forward
 * popup requests to uiController, and showOfflinePopup runs a countdown that ends in a summary popup.
 * init must run first, because every other path dereferences the objects it creates.
 */
package cn.m4399.operate.anti;

import android.text.TextUtils;

import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.StartNoticeInfo;
import cn.m4399.operate.TextPopup;
import cn.m4399.operate.WebPopup;
import cn.m4399.operate.account.ResultChecker;
import cn.m4399.operate.faceverify.FaceVerifyData;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.storage.PrefUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Anti-addiction control. */
public class AntiAddictionManager implements AntiAddictionView {
    /**
     * Scheduler owned by this object for both tickTask and the countdown; startWatch cancels
     * everything queued on it.
     */
    private final AntiScheduler scheduler = new AntiScheduler();
    /**
     * Asks the data helper to run a check; startWatch posts it immediately when asked to, and
     * setEnabled posts it at each interval boundary.
     */
    private final Runnable tickTask =
            new Runnable() {
                @Override
                public void run() {
                    dataHelper.startCheck();
                }
            };
    static Logger2 log = LoggerFactory.getLogger("Aga");
    /**
     * Total advance since the last start: 1 after startWatch, grows by step on each enabled
     * report, and becomes -1 after a stop, a destroy or onRestricted; getDuration returns it.
     */
    private int status = 1;
    /**
     * Works like status, but onIntervalChanged also sets it back to 1, so it measures progress toward
     * the next tickTask.
     */
    private int cycle = 1;
    /**
     * Amount added to both counters, and to the stored per-uid count, on each enabled report.
     */
    private int step = 5;
    private AntiUiController uiController;
    /**
     * Negation of the last value given to setEnabled; while it is true, setEnabled adds nothing and
     * CountdownTask.run skips without counting down.
     */
    private boolean paused;
    /**
     * The only live countdown; showOfflinePopup cancels the old one before replacing it.
     */
    private CountdownTask countdown;
    private AntiWatchdog watchdog;
    private AntiManager dataHelper;

    private void startWatch(boolean tickNow) {
        // When the data helper reports no uid change, the watchdog is not started and the counters
        // stay as they are, which is -1 after restart's destroy.
        if (!dataHelper.checkUidChanged()) {
            return;
        }
        log.info("start watch");

        watchdog.start();

        // Reset counters.
        scheduler.cancelAll();
        status = 1;
        cycle = 1;

        // Tick immediately if requested.
        if (tickNow) {
            scheduler.post(tickTask);
        }
    }

    @Override
    public void prepareForcedPopup() {
        // Copied to a local so the null check and the cancel act on the same object; the field
        // stays set, and cancel makes that task do nothing.
        CountdownTask countdown = this.countdown;
        if (countdown != null) {
            countdown.cancel();
        }
    }

    @Override
    public void showSecondWidget(cn.m4399.operate.faceverify.PopupInfo popupInfo, Map<String, Object> config) {
        log.info("onBubbleShow->={0}", popupInfo);
        // Popups with null or empty content are dropped before they reach the UI.
        if (TextUtils.isEmpty(popupInfo.content)) {
            return;
        }
        uiController.showProductInfo(popupInfo, config);
    }

    @Override
    public void onRequestStart(boolean show) {
        uiController.setLoading(show);
    }

    @Override
    public void onRestricted() {
        prepareForcedPopup();

        // Same teardown as stopWatch, except that the watchdog is left running.
        status = -1;
        cycle = -1;
        dataHelper.reset();
    }

    @Override
    public void showHint(Map<String, Object> params) {
        // The parameters go straight to the data helper; nothing is shown here.
        dataHelper.completeWithParams(params);
    }

    @Override
    public int getDuration() {
        return status;
    }

    @Override
    public void showWidget(FaceVerifyData orderData, Map<String, Object> config) {
        boolean show = true;
        // onlyFirst popups show once per uid: the first call reads false, stores true and shows;
        // every later call for that uid reads true and shows nothing. The flag is written whether
        // or not the UI call succeeds.
        if (orderData.onlyFirst) {
            final String PREF_DIALOG_SHOW = SdkProvider.getInstance().getUser().uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            boolean firstInstall = !PrefUtil.getBoolean(PREF_DIALOG_SHOW, false);
            PrefUtil.putBoolean(PREF_DIALOG_SHOW, true);
            show = firstInstall;
        }
        log.info("onFVStatusDialogShow->show={0},dialog={1}", show, orderData);
        if (show) {
            uiController.showOrder(orderData, config);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.paused = !enabled;
        if (paused) {
            return;
        }
        // Example with interval 60: cycle goes 1, 6, …, 56, 61, and 61 % 60 = 1 is below step 5,
        // so the check runs once as cycle passes 60. An interval of step or less makes every
        // report tick, and an interval of 0 throws ArithmeticException.
        status += step;
        cycle += step;
        // The stored count persists per uid, while status and cycle live only in memory.
        AntiPrefs.addCount(dataHelper.getUid(), step);
        if (cycle % dataHelper.interval < step) {
            scheduler.post(tickTask);
        }
    }

    @Override
    public void onIntervalChanged() {
        // Restarts the distance to the next interval tick without touching status.
        cycle = 1;
    }

    @Override
    public void onCheckFinished() {
        uiController.hideContent();
    }

    @Override
    public void showImagePopup(PopupInfo dialog, Map<String, Object> config) {
        uiController.showNotice(dialog, config);
    }

    private class CountdownTask implements Runnable {
        private final StartNoticeInfo dialogModel;
        private final PopupConfig.CountdownConfig listener;
        private int remainSeconds;
        private final Map<String, Object> params;
        private boolean cancelled;

        private CountdownTask(
                StartNoticeInfo dialogModel,
                Map<String, Object> params,
                PopupConfig.CountdownConfig listener,
                int remainSeconds) {
            this.listener = listener;
            this.dialogModel = dialogModel;
            this.remainSeconds = remainSeconds;
            this.params = params;
        }

        /**
         * Each moment matches through a window of the 5 seconds at and below it, the same as run's
         * 5-second decrement, so a moment matches on at most one run. Example with moments [60]:
         * 63 gives -1, 58 gives 60, 53 gives -1.
         */
        private int findTier(int remainSeconds, List<Integer> moments) {
            // 0 when time is up, the matching moment when one is reached, else -1.
            if (remainSeconds <= 0) {
                return 0;
            }

            for (Integer tier : moments) {
                if (remainSeconds > tier - 5 && remainSeconds <= tier) {
                    return tier;
                }
            }
            return -1;
        }

        private void cancel() {
            // Setting cancelled and zeroing remainSeconds make a run that was already dequeued
            // return at once; remove takes the task off the scheduler.
            cancelled = true;
            remainSeconds = 0;
            scheduler.remove(this);
        }

        @Override
        public void run() {
            // A paused run returns before decrementing, so paused time is not counted off.
            if (cancelled || paused) {
                return;
            }

            remainSeconds -= 5;
            log.info("count down remain ={0}", remainSeconds);
            int leftTime = findTier(remainSeconds, listener.moments);
            if (leftTime > 0) {
                // momentPopups is looked up by the matched moment, and a moment with no entry
                // shows nothing.
                NoticeInfo mid = listener.momentPopups.get(leftTime);
                if (mid != null) {
                    uiController.showToast(mid, params);
                }
            } else if (leftTime == 0) {
                // When time is up, the anti state is marked active and the summary goes straight
                // to uiController, so the onlyFirst check in showPopup does not apply; the task
                // then ignores later runs.
                setPopupEnabled(true);
                uiController.showSummary(dialogModel, params);
                cancelled = true;
            }
        }
    }

    @Override
    public void showTextPopup(TextPopup popupInfo, Map<String, Object> params) {
        boolean show = true;
        if (popupInfo.onlyFirst) {
            final String PREF_DIALOG_SHOW = SdkProvider.getInstance().getUser().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            boolean firstInstall = !PrefUtil.getBoolean(PREF_DIALOG_SHOW, false);
            PrefUtil.putBoolean(PREF_DIALOG_SHOW, true);
            show = firstInstall;
        }
        log.info("onAntiAuthDialogShow->show={0},dialog={1}", show, popupInfo);
        if (show) {
            uiController.showPayment(popupInfo, params, null);
        }
    }

    @Override
    public boolean isDialogBlocked() {
        return uiController.isActive();
    }

    @Override
    public void showWebPopup(WebPopup popupInfo, Map<String, Object> params) {
        boolean show = true;
        if (popupInfo.onlyFirst) {
            final String PREF_DIALOG_SHOW = SdkProvider.getInstance().getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            boolean firstInstall = !PrefUtil.getBoolean(PREF_DIALOG_SHOW, false);
            PrefUtil.putBoolean(PREF_DIALOG_SHOW, true);
            show = firstInstall;
        }
        log.info("onManualCheckDialogShow->show={0},dialog={1}", show, popupInfo);
        if (show) {
            uiController.showBanner(popupInfo, params, null);
        }
    }

    @Override
    public void showActionPopup(NoticeInfo bubbleInfo, Map<String, Object> params) {
        log.info("onBubbleShow->={0}", bubbleInfo);
        if (TextUtils.isEmpty(bubbleInfo.content)) {
            return;
        }
        uiController.showToast(bubbleInfo, params);
    }

    @Override
    public void showOfflinePopup(
            StartNoticeInfo dialogModel,
            Map<String, Object> params,
            PopupConfig.CountdownConfig listener,
            int remainSeconds) {
        // Only one countdown runs: the previous one is cancelled, and the new one first runs 5000
        // ms later.
        CountdownTask countdown = this.countdown;
        if (countdown != null) {
            countdown.cancel();
        }
        this.countdown = new CountdownTask(dialogModel, params, listener, remainSeconds);

        scheduler.postDelayed(this.countdown, 5000L);
    }

    @Override
    public void showPopup(StartNoticeInfo popupInfo, Map<String, Object> params) {
        boolean show = true;
        if (popupInfo.onlyFirst) {
            final String PREF_DIALOG_SHOW = SdkProvider.getInstance().getUser().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            boolean firstInstall = !PrefUtil.getBoolean(PREF_DIALOG_SHOW, false);
            PrefUtil.putBoolean(PREF_DIALOG_SHOW, true);
            show = firstInstall;
        }
        log.info("onDialogShow->show={0},dialog={1}", show, popupInfo);
        if (show) {
            uiController.showSummary(popupInfo, params);
        }
    }

    public void fetchPopupConfig(UserModel user, ResultCallback<PopupConfig> callback) {
        // Starts the play-time watch for this user, then forwards to the data helper; unlike
        // loginUser, it never notifies LoginStatus.
        restart(false);
        dataHelper.requestForUser(user, callback);
    }

    public void loginUser(UserModel user, boolean normalWay, boolean isRealUser, ResultCallback<PopupConfig> callback) {
        dataHelper.request(
                user,
                normalWay,
                isRealUser,
                new ResultCallback<PopupConfig>() {
                    @Override
                    public void onResult(Result<PopupConfig> result) {
                        // Login listeners are notified only for results that ResultChecker
                        // accepts, and before the caller's callback, which always receives the
                        // result.
                        if (ResultChecker.isLoginOk(result)) {
                            LoginStatus.update(user.isValid(), user.toUser());
                        }

                        callback.onResult(result);
                    }
                });
    }

    public void setPopupEnabled(boolean active) {
        // dataHandled is the flag isCertified reads; a finished countdown sets it to true, and
        // clearUi sets it to false.
        dataHelper.dataHandled = active;
    }

    public void restart(boolean aCheckNow) {
        // destroy stops the watchdog and sets the counters to -1 before startWatch decides whether
        // to begin again.
        destroy();
        startWatch(aCheckNow);
    }

    public void stop() {
        AntiWatchdog watchdog = this.watchdog;
        // A null watchdog means init has not run, so there is nothing to stop.
        if (watchdog == null) {
            return;
        }
        watchdog.stop();

        prepareForcedPopup();
        status = -1;
        cycle = -1;
        dataHelper.reset();
    }

    public void destroy() {
        log.info("anti destroy");
        AntiWatchdog watchdog = this.watchdog;
        if (watchdog == null) {
            return;
        }
        watchdog.stop();
        // Unlike stopWatch, destroy also clears the UI and resets the active flag.
        clearUi();

        prepareForcedPopup();

        status = -1;
        cycle = -1;
        dataHelper.reset();
    }

    public void clearUi() {
        AntiUiController uiController = this.uiController;
        if (uiController != null) {
            uiController.clear();
        }
        setPopupEnabled(false);
        // No popup is left showing, so an action popup no longer waits for one to close.
        dataHelper.popupShown = false;
    }

    public int getStep() {
        return dataHelper.lastCode;
    }

    public boolean isCertified() {
        return dataHelper.dataHandled;
    }

    public void init() {
        // The key is today's date, so the first init of a day finds a count of 0, calls
        // AntiPrefs.clearAll and marks the day with 1; later inits on the same day keep the stored
        // counts.
        final String sdf = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        if (AntiPrefs.getStoredCount(sdf) == 0) {
            AntiPrefs.clearAll();
            AntiPrefs.putCount(sdf, 1);
        }

        // All three helpers receive this object; dataHelper must exist before startWatch,
        // setEnabled or any reset path runs.
        uiController = new AntiUiController(this);
        dataHelper = new AntiManager(this);
        watchdog = new AntiWatchdog(this);
    }

    public boolean isBlocked() {
        return dataHelper.useToken;
    }

    /** On logout: everything stops; a later login starts the watch again. */
    public void reset() {
        destroy();
    }

    /** Code 100: the user passed the check, so the play-time watch stops. */
    public void markPassed() {
        stop();
    }
}
