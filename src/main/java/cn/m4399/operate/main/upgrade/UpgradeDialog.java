/*
 * Shows the upgrade prompt and moves it through three steps, each of which rewrites the title, the
 * two content containers, the state text and the single positive button. CheckStep queries the
 * server. On code 200 it replaces the model and moves on to DownloadStep, or to InstallStep when
 * the package is already downloaded. Download and install run through UpgradeManager, and their
 * TaskCallbacks update the same views. They share retryCounter, which bounds retries after a
 * failure. When the model is compulsory, the negative button is removed, cancelling is disabled,
 * and only a double back press within two seconds leaves, by exiting the app.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.EntrySource;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.TextHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The upgrade dialog. It composes of four parts: the title, update info,
 * download progress and buttons.
 *
 * <p>
 * Click 'Update' will start download task, then switch to download progress.
 * Click 'Install' to launch installing when the download is done.
 *
 * <p>
 * Many elements are inflated lazily from view stubs.
 */
class UpgradeDialog extends AbsDialog {

    /**
     * Set by every InstallStep constructor of this dialog and never cleared. Once it is true,
     * onWindowFocusChanged rewrites the state text.
     */
    private boolean installing;

    /**
     * Replaced by the model returned from a successful check, and read by every later step and
     * callback.
     */
    private UpgradeModel model;
    /**
     * Time of the last back press while the upgrade is compulsory; 0 until the first press.
     */
    private long lastBackPressTime = 0;
    /**
     * On a mobile network this shows a confirmation first: the positive button only dismisses, and
     * the negative button starts the download. On other networks the download starts at once.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirm to download if network is mobile network.
            if (DeviceUtils.isMobileNetwork()) {
                new AppDialog(getOwnerActivity(), new Builder()
                        .setTitle3(ResUtils.getStringId("m4399_ope_warning"))
                        .setPositiveButton(
                                ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                ResUtils.getStringId("m4399_action_goon"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface _dialog, int which) {
                                        _dialog.dismiss();
                                        startDownload();
                                    }
                                }),
                        ResUtils.getStringId("m4399_ope_upd_traffic_tip")).show();
                return;
            }
            // Otherwise start download directly.
            startDownload();
        }
    };
    /**
     * Shared by the download and install callbacks, but only download failures increase the count.
     */
    private final RetryCounter retryCounter = new RetryCounter();

    /**
     * Receives download events; a result code of 0 or -1 switches to InstallStep with auto
     * install, any other code offers a bounded retry.
     */
    private final TaskCallback<Void> downloadCallback = new TaskCallback<Void>() {
        // Created on the first progress event and kept for the life of the dialog, so later
        // downloads in the same dialog reuse it.
        private ProgressTracker tracker;

        @Override
        public void onProgress(long... params) {
            // params[0] is the current byte count and params[1] the total; the total is fixed from
            // the first event only.
            if (tracker == null) {
                tracker = new ProgressTracker(params[0], params[1]);
                tracker.start();
            }
            tracker.setCurrentBytes(params[0]);
        }

        @Override
        public void onStart() {
            // onStart and startDownload flip the info and progress container flags set by the
            // step, swapping which of the two panels shows.
            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onFinish(int code, String msg, Void data) {
            switch (code) {
                case 0:
                case -1:
                    performStep(new InstallStep(true));
                    break;
                default:
                    showProgress(false);
                    ActivityUtils.showToast(msg);
                    // canRetry holds while failCount is at most 5. Tracing from 0: failures 1 to 6
                    // each record one and offer a retry, raising the count to 6. The seventh
                    // failure finds 6 and falls to the else branch.
                    if (retryCounter.canRetry()) {
                        retryCounter.recordFailure();
                        showPositiveButton(ResUtils.getStringId("m4399_action_retry"), downloadClickListener);
                    } else {
                        // Past the limit, the button stays visible but only shows a toast, so no
                        // further download can start from it.
                        showPositiveButton(ResUtils.getStringId("m4399_action_retry"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_upd_retry_exceed"));
                            }
                        });
                    }
                    break;
            }
        }
    };

    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpgradeManager.applyUpdate(model, installCallback);
        }
    };
    /**
     * Receives install events from UpgradeManager.applyUpdate, whether started by the button or by
     * the delayed auto install.
     */
    private final TaskCallback<Void> installCallback = new TaskCallback<Void>() {
        @Override
        public void onProgress(long... params) {
            // Progress value 4 switches the state text to the merge message. Value 5 stops the
            // spinner, clears the state text and offers the install button again. Other values are
            // ignored.
            if (params[0] == 4L) {
                setTextRes(ResUtils.getViewId("m4399_ope_upd_tv_state"),
                        ResUtils.getStringId("m4399_ope_upd_state_merge"));
            } else if (params[0] == 5L) {
                showProgress(false);
                setText(ResUtils.getViewId("m4399_ope_upd_tv_state"), "");
                showPositiveButton(ResUtils.getStringId("m4399_ope_upd_install_now"), installClickListener);
            }
        }

        @Override
        public void onStart() {
            setTextRes(ResUtils.getViewId("m4399_ope_upd_tv_state"),
                    ResUtils.getStringId("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onFinish(int code, String msg, Void data) {
            // A code of 0 changes nothing. On failure, the button comes back only while canRetry
            // holds; no failure is recorded here, so install retries are limited only by earlier
            // download failures.
            if (code != 0) {
                ActivityUtils.showToast(msg);
                if (retryCounter.canRetry()) {
                    showProgress(false);
                    showPositiveButton(ResUtils.getStringId("m4399_ope_upd_install_now"), installClickListener);
                }
            }
        }
    };

    /**
     * The dialog is cancelable only when the update is not compulsory. The layout id is passed to
     * the builder through setMessage.
     */
    public UpgradeDialog(Activity context, UpgradeModel model) {
        super(context, new Builder()
                .setCancelable2(!model.isCompel())
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setMessage(ResUtils.getLayoutId("m4399_ope_upgrade_dialog_native")));

        // The owner activity is set because the click listeners and the game box launcher look it
        // up through getOwnerActivity.
        setOwnerActivity(context);
        this.model = model;
    }

    @Override
    protected void initViews() {
        // Touches outside never dismiss, so leaving needs the negative button, a back press or an
        // explicit dismiss.
        setCanceledOnTouchOutside(false);

        // Positive button.
        inflateStub(ResUtils.getViewId("m4399_id_stub_positive_container"));

        // Only optional updates get the "next time" button and its divider. A compulsory update
        // keeps the lone positive button with a single-button background.
        if (!model.isCompel()) {
            // Negative button.
            inflateStub(ResUtils.getViewId("m4399_id_stub_negative_container"));

            // Divider between both buttons.
            inflateStub(ResUtils.getViewId("m4399_id_stub_vertical_divider"));

            TextView cancel = findViewById(ResUtils.getViewId("m4399_id_tv_negative"));
            cancel.setText(ResUtils.getStringId("m4399_ope_upd_action_next_time"));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            findViewById(ResUtils.getViewId("m4399_id_tv_positive")).setBackgroundResource(
                    ResUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    protected void initData() {
        // Check external update.
        View checkExternal = findViewById(ResUtils.getViewId("m4399_ope_id_ll_box_upgrade"));
        // The game box row shows only when the model's gameBoxShow flag is set. Clicking it sets
        // entry source 1, reports statistic 68 and launches with fallback enabled.
        checkExternal.setVisibility(model.isGameBoxShow() ? View.VISIBLE : View.GONE);
        checkExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EntrySource.set(1);

                StatHelper.report(68);
                new GameBoxLauncher()
                        .setSource(ResUtils.getStringId("m4399_ope_upd_check_external_update_trace"))
                        .forUpgrade().setFallback(true)
                        .launch(getOwnerActivity());
            }
        });

        // Update message.
        TextView msg = findViewById(ResUtils.getViewId("m4399_ope_upd_tv_message"));
        // CRLF pairs become <br/> because Html.fromHtml collapses plain line breaks; a lone "\n"
        // is not converted and still collapses.
        msg.setText(Html.fromHtml(model.getUpgradeMsg().replaceAll("\r\n", "<br/>")));

        // Release time of update.
        TextView date = findViewById(ResUtils.getViewId("m4399_ope_upd_tv_time"));
        // getDateline is in milliseconds, since parse multiplies the server seconds by 1000. It is
        // formatted with the default locale and time zone.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(model.getDateline()));
        date.setText(ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_upd_time"), day));

        // Check.
        performStep(new CheckStep());
    }

    /**
     * Re-enables the single positive button and replaces its text and listener; every step and
     * callback reassigns what this one button does.
     */
    private void showPositiveButton(int text, View.OnClickListener onClick) {
        TextView ok = findViewById(ResUtils.getViewId("m4399_id_tv_positive"));
        ok.setEnabled(true);
        ok.setText(text);
        ok.setOnClickListener(onClick);
    }

    /**
     * The positive button and the spinner get opposite flags, so one replaces the other. The
     * animation starts when show is true, and the drawable is cleared when it is false.
     */
    private void showProgress(boolean show) {
        setViewHidden(ResUtils.getViewId("m4399_id_tv_positive"), !show);
        ImageView loading = findViewById(ResUtils.getViewId("m4399_id_iv_cpb"));
        if (show) {
            ProgressAnimator.start(loading, ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary")), 0);
            setViewHidden(ResUtils.getViewId("m4399_id_iv_cpb"), true);
        } else {
            setViewHidden(ResUtils.getViewId("m4399_id_iv_cpb"), false);
            loading.setImageDrawable(null);
        }
    }

    /**
     * Reports statistic 68 and hands the model to UpgradeManager. The progress container and
     * spinner are then switched on for the download.
     */
    private void startDownload() {
        StatHelper.report(68);
        UpgradeManager.downloadUpdate(model, downloadCallback);
        setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), true);
        showProgress(true);
    }

    private void performStep(Step step) {
        step.perform();
    }

    /**
     * Worked case for a compulsory update: a press at time T shows the hint and stores T, and a
     * second press at T+1500 ms dismisses and exits the app. A press at T+2500 only shows the hint
     * again. The first press always shows the hint, because the stored value starts at 0.
     */
    @Override
    public void onBackPressed() {
        if (model.isCompel()) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime < 2000) {
                this.dismiss();
                AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
            } else {
                ActivityUtils.showToastRes(ResUtils.getStringId("m4399_ope_upd_force_hint"));
                lastBackPressTime = currentTime;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A focus change restarts the spinner animation when it is visible. Once any InstallStep has
     * been built, it also rewrites the state text with the downloaded size, replacing the
     * preparing or merge text.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView loading = findViewById(ResUtils.getViewId("m4399_id_iv_cpb"));
        if (loading != null && loading.getVisibility() == View.VISIBLE) {
            ProgressAnimator.start(loading, ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary")), 0);
        }

        if (installing) {
            int highlightColor = ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary"));
            setText(ResUtils.getViewId("m4399_ope_upd_tv_state"), TextHelper.getStyledText(
                    ResUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(formatString("%.1fM", model.getDownloadedApkSize() / 1048576f),
                            new CharacterStyle[]{new ForegroundColorSpan(highlightColor)}),
                    new Pair<>(ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(highlightColor)})));
        }
    }

    /**
     * Uses the default locale, so decimal separators follow the device settings.
     */
    private String formatString(String format, Object... params) {
        return String.format(Locale.getDefault(), format, params);
    }

    /**
     * Refreshes the speed, size and progress bar every 600 ms on the speed view's thread.
     * setCurrentBytes only stores the latest count, which the next tick reads.
     */
    private class ProgressTracker {
        private final float totalBytes;
        private long currentBytes;
        private long lastBytes;

        private final TextView speedView;
        private final TextView completedView;
        private final ProgressBar progressBar;

        public ProgressTracker(long current, float total) {
            totalBytes = total;

            speedView = findViewById(ResUtils.getViewId("m4399_ope_upd_tv_speed"));
            completedView = findViewById(ResUtils.getViewId("m4399_ope_upd_tv_completed_size"));
            progressBar = findViewById(ResUtils.getViewId("m4399_ope_upd_progress"));

            lastBytes = currentBytes = current;
        }

        /**
         * Speed is the byte delta since the previous tick; the tick loop resets lastBytes after
         * each refresh.
         */
        private String formatSpeed() {
            // Bytes per 600 ms refresh interval, converted to KB per second.
            float speed = (currentBytes - lastBytes) / 614.4f;
            // 614.4 is 600 ms times 1024 bytes per KB, divided by 1000 ms. For example, a delta of
            // 61,440 bytes gives 100.0 KB/S, and 1,228,800 bytes gives 2000 KB, shown as 2.0 M/S.
            return speed < 1024f ? UpgradeDialog.this.formatString("%.1f KB/S", speed)
                    : UpgradeDialog.this.formatString("%.1f M/S", speed / 1024f);
        }

        private void refreshViews() {
            speedView.setText(formatSpeed());
            completedView.setText(formatString("%.1fM / %.1fM",
                    currentBytes / 1048576f, totalBytes / 1048576f));
            // Percentage from 0 to 100; for example, 5,242,880 of 20,971,520 bytes gives 25.
            progressBar.setProgress((int) (currentBytes / totalBytes * 100));
        }

        void setCurrentBytes(long current) {
            currentBytes = current;
        }

        void start() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    // lastBytes is updated only after the refresh, so each speed value covers
                    // exactly one interval.
                    lastBytes = currentBytes;

                    // The loop reposts while the count is below the total, and stops only once
                    // progress reaches it.
                    if (currentBytes < totalBytes) {
                        speedView.postDelayed(this, 600);
                    }
                }
            }, 0);
        }
    }

    /**
     * Counts download failures against a limit of 5; see the download callback for how the count
     * moves.
     */
    private static class RetryCounter {
        private static final int ALLOWED_MAX_TIMES = 5;
        private int failCount;

        public boolean canRetry() {
            return failCount <= ALLOWED_MAX_TIMES;
        }

        public void recordFailure() {
            failCount++;
        }
    }

    /**
     * A dialog state; perform rewrites the shared views and the positive button for that state.
     */
    private interface Step {
        void perform();
    }

    private class CheckStep implements Step {
        @Override
        public void perform() {
            // Shows the info panel with an empty state text and offers the update button; no
            // request is made until it is clicked.
            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), true);
            setText(ResUtils.getViewId("m4399_ope_upd_tv_state"), "");

            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), false);

            // Version
            setTitle(ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_upd_title"),
                    model.getVersionName()));

            showPositiveButton(ResUtils.getStringId("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpdate();
                }
            });
        }

        private void checkUpdate() {
            // Each click sends a new check. onStart shows the spinner and the checking message.
            UpgradeManager.checkUpdate(new TaskCallback<UpgradeInfo>() {
                @Override
                public void onStart() {
                    showProgress(true);
                    setTextRes(ResUtils.getViewId("m4399_ope_upd_tv_state"),
                            ResUtils.getStringId("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinish(int code, String msg, UpgradeInfo data) {
                    switch (code) {
                        // These codes are only logged; the dialog is left as it is.
                        case 10501:
                        case 610:
                            UpgradeManager.logger.info(msg);
                            break;
                        case 200:
                            // The returned info is cast to UpgradeModel and replaces the model
                            // that later steps and callbacks read.
                            model = (UpgradeModel) data;

                            // Install directly if the package is ready, otherwise download it.
                            performStep(model.isDownloaded() ? new InstallStep(false) : new DownloadStep());
                            break;
                        default:
                            ActivityUtils.showToast(msg);

                            // Only the button text changes to retry; its listener is still
                            // checkUpdate, so a click checks again.
                            setTextRes(ResUtils.getViewId("m4399_id_tv_positive"),
                                    ResUtils.getStringId("m4399_action_retry"));
                            showProgress(false);
                            break;
                    }
                }
            });
        }
    }

    private class DownloadStep implements Step {
        @Override
        public void perform() {
            // Offers the download: the title shows the version, the state text shows the size, and
            // the button starts downloadClickListener.
            setTitle(ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_upd_title"),
                    model.getVersionName()));

            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), true);
            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), false);

            TextView applicationSize = findViewById(ResUtils.getViewId("m4399_ope_upd_tv_state"));
            applicationSize.setText(buildSizeText());

            showProgress(false);

            showPositiveButton(ResUtils.getStringId("m4399_ope_upd_action_download"), downloadClickListener);
        }

        /**
         * For a patch upgrade, the text shows the patch size highlighted and the full apk size
         * highlighted and struck through. For example, 3,145,728 patch bytes are shown as 3.0M.
         * Otherwise only the apk size is shown.
         */
        private CharSequence buildSizeText() {
            String apk = formatString("%.1fM", model.getApkSizeByte() / 1048576f);
            int highlightColor = ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary"));
            if (model.isPatchUpgrade()) {
                String patch = formatString("%.1fM", model.getPatchSizeByte() / 1048576f);
                return TextHelper.getStyledText(ResUtils.getStringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<>(patch, new CharacterStyle[]{new ForegroundColorSpan(highlightColor)}),
                        new Pair<>(apk, new CharacterStyle[]{new ForegroundColorSpan(highlightColor),
                                new StrikethroughSpan()}));
            }
            return TextHelper.getStyledText(ResUtils.getStringId("m4399_ope_upd_fmt_apk_size"),
                    new Pair<>(apk, new CharacterStyle[]{new ForegroundColorSpan(highlightColor)}));
        }
    }

    private class InstallStep implements Step {
        private final boolean autoInstall;

        public InstallStep(boolean autoInstall) {
            this.autoInstall = autoInstall;

            // The flag is set here rather than in perform, so installing is marked as soon
            // as the step is built.
            installing = true;
        }

        /**
         * Shows the downloaded apk size, then either installs on its own or waits for the button.
         */
        @Override
        public void perform() {
            setTitle(ResUtils.getFormattedString(ResUtils.getStringId("m4399_ope_upd_install_title"),
                    model.getVersionName()));

            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_info"), true);
            setViewHidden(ResUtils.getViewId("m4399_ope_upd_ll_container_progress"), false);

            TextView applicationSize = findViewById(ResUtils.getViewId("m4399_ope_upd_tv_state"));
            String size = formatString("%.1fM", model.getDownloadedApkSize() / 1048576f);
            int highlightColor = ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_primary"));
            applicationSize.setText(TextHelper.getStyledText(
                    ResUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(size,
                            new CharacterStyle[]{new ForegroundColorSpan(highlightColor)}),
                    new Pair<>(ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(highlightColor)})));

            // After a finished download, install starts on the main looper after 1000 ms. When the
            // check already found the package, the spinner stops and the install button waits for
            // a click.
            if (autoInstall) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.applyUpdate(model, installCallback);
                    }
                }, 1000);
            } else {
                showProgress(false);
                showPositiveButton(ResUtils.getStringId("m4399_ope_upd_install_now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpgradeManager.applyUpdate(model, installCallback);
                    }
                });
            }
        }
    }
}
