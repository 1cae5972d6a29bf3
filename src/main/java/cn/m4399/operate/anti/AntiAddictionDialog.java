/*
 * Shows an anti-addiction notice built from a StartNoticeInfo: a title, a body, optional cancel
 * and confirm buttons, a detail link and a window dim level. Links in the button labels are
 * restyled to open through DialogShower. Label clicks in the title and body reach onResult, which
 * opens the same way. When the notice has a before-start time, one TaskScheduler drives countdown
 * listeners that keep rewriting the %before_start% placeholder in the title, body and
 * remaining-time row. Once elapsed time reaches a countdown's length, verifyAndDismiss rechecks
 * the user and closes the dialog unless the server asks for a fallback.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.StartNoticeInfo;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.account.ResultChecker;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogShower;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TaskScheduler;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;

public class AntiAddictionDialog extends BaseDialog
        implements ResultCallback<String> {
    /**
     * The button texts are kept to decide whether links in the buttons become clickable and
     * whether the layout needs bottom padding.
     */
    private final CharSequence cancelText;
    private final CharSequence confirmText;
    /**
     * Holds the link name, or an empty string when the notice has no link; empty leaves the detail
     * row unconfigured.
     */
    private final String detailText;
    private final View.OnClickListener detailClickListener;
    private final String content;

    /**
     * Window dim level from the notice, applied in initData once the window exists.
     */
    private final float dimAmount;

    // before-start countdown
    public long startSeconds;
    public long thresholdSeconds;
    /**
     * timeTemplate formats %before_start% in labels and countdownTemplate formats the
     * remaining-time row under the threshold. finishedText is the row title while startSeconds is
     * at or above thresholdSeconds, and runningText is used otherwise or once the countdown
     * crosses it.
     */
    public String timeTemplate;
    public String countdownTemplate;
    public String finishedText;
    public String runningText;
    public String remainingLabel;
    public String title;
    /**
     * One scheduler serves every countdown this dialog starts. countdownCallback holds only the
     * most recently added listener, so releaseCountdown removes that one after cancelling the
     * task.
     */
    private TaskScheduler countdownTask;
    private TaskScheduler.TimerListener countdownCallback;

    AntiAddictionDialog(Activity context,
                        StartNoticeInfo noticeInfo,
                        View.OnClickListener detailClickListener,
                        DialogInterface.OnClickListener cancelClickListener,
                        DialogInterface.OnClickListener confirmClickListener) {
        super(context, new AbsDialog.Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_aga_dialog"))
                .setWidth(ResUtils.getDimenId(TextUtils.isEmpty(noticeInfo.tips)
                        ? "m4399_dialog_width_normal"
                        : "m4399_ope_dialog_width_big"))
                .setNegativeButton(noticeInfo.getCancelText(), cancelClickListener)
                .setPositiveButton(noticeInfo.getConfirmText(), confirmClickListener));

        setCanceledOnTouchOutside(false);
        setOwnerActivity(context);
        this.cancelText = noticeInfo.getCancelText();
        this.confirmText = noticeInfo.getConfirmText();
        this.title = noticeInfo.content;
        this.content = noticeInfo.tips;
        this.detailText = null == noticeInfo.link ? "" : noticeInfo.link.name;
        this.detailClickListener = detailClickListener;
        this.startSeconds = noticeInfo.beforeStart;
        this.thresholdSeconds = noticeInfo.beforeStartCountdown;
        this.timeTemplate = noticeInfo.beforeStartFormat;
        this.countdownTemplate = noticeInfo.beforeStartCountdownFormat;
        this.finishedText = noticeInfo.beforeStartTitle;
        this.runningText = noticeInfo.beforeStartCountdownTitle;
        this.remainingLabel = noticeInfo.beforeStartText;
        this.dimAmount = noticeInfo.transparency;

        // Clearing the login state needs both the global forceLogout setting and the notice's
        // doLogout flag. It happens as soon as the dialog is constructed, before it is shown.
        if (SdkProvider.getInstance().getConfig().loginSettings.forceLogout &&
                noticeInfo.doLogout) {
            AccountHelper.clearLoginState();
        }
    }

    /**
     * Receives label clicks registered through setOnALabelClick. The result data, such as a link,
     * is opened by DialogShower on the owner activity.
     */
    @Override
    public void onResult(Result<String> result) {
        DialogShower.show(getOwnerActivity(), this, result.getData());
    }

    /**
     * Re-checks the current user; shows the message if the result asks for a fallback,
     * otherwise closes this dialog and clears the anti-addiction UI.
     */
    private void verifyAndDismiss() {
        SdkProvider.getInstance().getAntiAddictionManager()
                .loginUser(SdkProvider.getInstance().getUser(), true, false,
                        new ResultCallback<PopupConfig>() {
                            @Override
                            public void onResult(Result<PopupConfig> result) {
                                // A fallback result leaves this dialog open and only shows the
                                // server message, so the notice keeps blocking.
                                if (ResultChecker.shouldFallback(result)) {
                                    ActivityUtils.showToast(result.getMessage());
                                    return;
                                }

                                // On a bind success ResultChecker.check runs before the dialog and
                                // the anti-addiction UI are cleared.
                                if (ResultChecker.isBindSuccess(result)) {
                                    ResultChecker.check();
                                }

                                dismiss();
                                SdkProvider.getInstance().getAntiAddictionManager().clearUi();
                            }
                        });
    }

    @Override
    public void dismiss() {
        // Dismissal is delayed 800 ms on a Handler bound to the calling thread's looper. The
        // countdown is released in the same runnable, so ticks can still arrive during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseCountdown();

                // Any error from the real dismiss, such as when the window is already gone, is
                // swallowed.
                try {
                    AntiAddictionDialog.super.dismiss();
                } catch (Throwable ignored) {
                }
            }
        }, 800);
    }

    private void releaseCountdown() {
        // Both fields must be set to act; a second call does nothing because both are then null.
        if (null != countdownTask && null != countdownCallback) {
            countdownTask.cancel();
            countdownTask.removeTimer(countdownCallback);
            countdownTask = null;
            countdownCallback = null;
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, with no zero padding. For example,
     * 90061 splits into 1 day, 1 hour, 1 min and 1 sec, so "%day%d %hour%:%min%" gives "1d 1:1".
     * Hours are what is left after whole days, so "%hour%h" alone shows only "1h" and the day is
     * lost. An empty template yields "", and a template without placeholders comes back unchanged.
     */
    private String formatCountdown(long timestamp, String showTime) {
        String content;
        long day = timestamp / (60 * 60 * 24);
        long hour = (timestamp % (60 * 60 * 24)) / 3600;
        long mintue = (timestamp % 3600) / 60;
        long second = timestamp % 60;
        if (TextUtils.isEmpty(showTime)) {
            return "";
        } else {
            if (showTime.contains("%day%") || showTime.contains("%hour%") || showTime.contains("%min%")
                    || showTime.contains("%sec%")) {
                // content starts empty, so the first placeholder found is replaced in showTime and
                // each later one is replaced in the growing result.
                content = "";
                if (showTime.contains("%day%")) {
                    content = showTime.replace("%day%", day + "");
                }
                if (showTime.contains("%hour%")) {
                    content = content.isEmpty() ? showTime.replace("%hour%", hour + "") : content.replace("%hour%", hour + "");
                }
                if (showTime.contains("%min%")) {
                    content = content.isEmpty() ? showTime.replace("%min%", mintue + "") : content.replace("%min%", mintue + "");
                }
                if (showTime.contains("%sec%")) {
                    content = content.isEmpty() ? showTime.replace("%sec%", second + "") : content.replace("%sec%", second + "");
                }
            } else {
                content = showTime;
            }
        }
        return content;
    }

    /**
     * getWindow must already return the window, which holds once initData runs.
     */
    private void setDimAmount(float dimAmount) {
        Window afterWin = getWindow();
        WindowManager.LayoutParams winAttr = afterWin.getAttributes();
        winAttr.dimAmount = dimAmount;
        afterWin.setAttributes(winAttr);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Only non-empty button labels are scanned for links.
        if (!TextUtils.isEmpty(cancelText)) {
            makeLinksClickable((TextView) findViewById(ResUtils.getIdRes("m4399_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(confirmText)) {
            makeLinksClickable((TextView) findViewById(ResUtils.getIdRes("m4399_id_tv_positive")));
        }
    }

    /**
     * Make links on the given text view clickable.
     *
     * @param textView the view.
     */
    private void makeLinksClickable(TextView textView) {
        CharSequence text = textView.getText();
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
        // Text without a URLSpan keeps its text and its click listener. When links exist, the
        // view's own click listener is cleared, so taps reach only the spans through
        // LinkMovementMethod and the button's dialog handler no longer fires. The transparent
        // highlight hides the tap flash.
        if (urls.length > 0) {
            for (URLSpan span : urls) {
                replaceLinkSpan(strBuilder, span);
            }

            textView.setText(strBuilder);
            textView.setHighlightColor(
                    ResUtils.getColor(android.R.color.transparent));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setOnClickListener(null);
        }
    }

    /**
     * Replace the original link span with our styles.
     *
     * @param strBuilder the string builder.
     * @param span       the url span.
     */
    private void replaceLinkSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The original flags are reused so the new span behaves the same when the text changes. A
        // tap opens the URL through DialogShower on the owner activity, not through the default
        // URL handling.
        int flag = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DialogShower.show(getOwnerActivity(), AntiAddictionDialog.this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                /* Remove underline */
                ds.setUnderlineText(false);
            }
        };
        // The new span must be set before removeSpan, because its start and end are read from the
        // old span, which reports -1 once removed.
        strBuilder.setSpan(clickable, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), flag);
        strBuilder.removeSpan(span);
    }

    /* before-start countdown */
    private void startCountdown(final TextView timeView, final View labelView,
                                long countdownSec, final String startLabel, final String labelName) {
        // The scheduler is created lazily and shared, so the title, body and remaining-time row
        // all tick on it.
        if (null == countdownTask) {
            countdownTask = new TaskScheduler(1L);
        }

        // The listener's threshold is countdownSec. On each tick, remain is threshold minus
        // sleepSec, clamped to 0 for display. For example, 3600 with sleepSec 3599 leaves 1
        // second.
        countdownCallback = new TaskScheduler.TimerListener(countdownSec) {
            @Override
            public void onTick(boolean isForeground, long times, long sleepSec, long sinceStartMs) {
                AntiAddictionManager.log.debug("AbsoluteConditionTask {0} : Do task when threshold {1} sec " +
                                "reached, now sleepSec: {2} sec",
                        hashCode(), threshold, sleepSec);

                // Reaching the threshold releases the countdown and rechecks the user. No return
                // follows, so the label is still drawn once more with remain clamped to 0.
                if (sleepSec >= threshold) {
                    releaseCountdown();
                    verifyAndDismiss();
                }

                long remain = threshold - sleepSec;
                if (labelView instanceof AlignTextView) {
                    AlignTextView atv = (AlignTextView) labelView;
                    // The aligned label is rewritten only while the original text still holds the
                    // placeholder.
                    if (startLabel.contains(labelName)) {
                        atv.updateAlignedText(
                                startLabel.replaceAll(labelName,
                                        formatCountdown(remain < 0 ? 0 : remain,
                                                timeTemplate)),
                                ResUtils.getColorId("m4399_ope_color_666666"),
                                4.0f, 14);
                    }
                } else if (labelView instanceof TextView) {
                    TextView txtView = (TextView) labelView;
                    String showTxt = startLabel;
                    // timeView is non-null only for the remaining-time row when the countdown
                    // started at or above the threshold. With a threshold of 60, ticks at remain
                    // 61 and 60 return unchanged. At 59 the title becomes runningText and the row
                    // uses countdownTemplate from then on.
                    if (null != timeView) {
                        if (remain == thresholdSeconds - 1) {
                            timeView.setText(runningText);
                        }

                        if (remain < thresholdSeconds) {
                            showTxt = formatCountdown(
                                    remain < 0 ? 0 : remain, countdownTemplate);
                        } else {
                            return;
                        }
                    } else {
                        // Other text views get the placeholder replaced using timeTemplate on
                        // every tick; a label without the placeholder is left alone.
                        if (startLabel.contains(labelName)) {
                            showTxt = startLabel.replaceAll(labelName,
                                    formatCountdown(remain < 0 ? 0 : remain,
                                            timeTemplate));
                        } else {
                            return;
                        }
                    }

                    // Labels are rendered as HTML, both here and in initData.
                    txtView.setText(Html.fromHtml(showTxt));
                }
            }
        };
        // start is called each time a listener is added, not only the first time.
        countdownTask.addTimer(countdownCallback);
        countdownTask.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are passed to the floating button controller before the normal dialog handling.
        SdkProvider.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void initData() {
        // With neither button shown, 20 dp of bottom padding keeps the content off the dialog's
        // lower edge.
        if (TextUtils.isEmpty(cancelText) && TextUtils.isEmpty(confirmText)) {
            findViewById(ResUtils.getIdRes("m4399_ope_id_fll_aga_parent"))
                    .setPadding(0, 0, 0, ResUtils.dipToPx(20.0F));
        }

        AlignTextView textView = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_title"));
        // The title first shows %before_start% replaced by the formatted startSeconds. It only
        // counts down when startSeconds is positive and the placeholder is present.
        textView.setAlignedText(
                (!TextUtils.isEmpty(title) && title.contains("%before_start%"))
                        ? title.replaceAll("%before_start%",
                        formatCountdown(startSeconds, timeTemplate)) : title,
                ResUtils.getColorId("m4399_ope_color_666666"),
                4.0f, 15);
        if (startSeconds > 0 && !TextUtils.isEmpty(title) &&
                title.contains("%before_start%")) {
            startCountdown(null, textView, startSeconds, title, "%before_start%");
        }

        textView = findViewById(ResUtils.getIdRes("m4399_ope_id_atv_content"));
        // The body follows the same rule as the title, with its own color and size.
        textView.setAlignedText(
                (!TextUtils.isEmpty(content) && content.contains("%before_start%"))
                        ? content.replaceAll("%before_start%",
                        formatCountdown(startSeconds, timeTemplate)) : content,
                ResUtils.getColorId("m4399_ope_color_888888"),
                3.0f, 12);
        if (startSeconds > 0 && !TextUtils.isEmpty(content) && content.contains("%before_start%")) {
            startCountdown(null, textView, startSeconds, content, "%before_start%");
        }

        ((AlignTextView) findViewById(ResUtils.getIdRes("m4399_ope_id_atv_title")))
                .setOnALabelClick(this);
        ((AlignTextView) findViewById(ResUtils.getIdRes("m4399_ope_id_atv_content")))
                .setOnALabelClick(this);

        // The remaining-time row appears only when both startSeconds and thresholdSeconds are
        // positive. For example, start 120 with threshold 60 shows finishedText now and passes the
        // title view to the countdown. Start 30 with threshold 60 shows runningText and passes
        // null, so the row just counts down with timeTemplate.
        if (startSeconds > 0 && thresholdSeconds > 0) {
            TextView remainTitle =
                    findViewById(ResUtils.getIdRes("m4399_ope_id_tv_remaining_title"));
            TextView remainTime =
                    findViewById(ResUtils.getIdRes("m4399_ope_id_tv_remaining_time"));

            boolean showRemainTitle = startSeconds >= thresholdSeconds;
            String remainTitleText = showRemainTitle ? finishedText : runningText;
            remainTitle.setVisibility(
                    TextUtils.isEmpty(remainTitleText) ? View.GONE : View.VISIBLE);
            remainTitle.setText(Html.fromHtml(remainTitleText));

            boolean showTime = !TextUtils.isEmpty(remainingLabel);
            remainTime.setVisibility(showTime ? View.VISIBLE : View.GONE);
            if (showTime) {
                remainTime.setText(Html.fromHtml(remainingLabel.contains("%before_start%")
                        ? remainingLabel.replaceAll("%before_start%", formatCountdown(
                        startSeconds, timeTemplate)) : remainingLabel));
                startCountdown(showRemainTitle ? remainTitle : null, remainTime,
                        startSeconds, remainingLabel, "%before_start%");
            }

            // The container is shown if either its title or its time view is visible.
            findViewById(ResUtils.getIdRes("m4399_ope_id_ll_remaining"))
                    .setVisibility((remainTitle.getVisibility() == View.VISIBLE ||
                            remainTime.getVisibility() == View.VISIBLE)
                            ? View.VISIBLE : View.GONE);
        }

        TextView viewDetail = findViewById(ResUtils.getIdRes("m4399_ope_id_tv_detail"));
        // The detail row is only shown and wired to its click listener when a link name exists.
        if (!TextUtils.isEmpty(detailText)) {
            viewDetail.setText(detailText);
            View layoutDetail = findViewById(ResUtils.getIdRes("m4399_ope_id_ll_detail"));
            layoutDetail.setVisibility(View.VISIBLE);
            layoutDetail.setOnClickListener(detailClickListener);
        }

        // The dim level and the floating button update run last, after all views are filled.
        setDimAmount(dimAmount);
        SdkProvider.getInstance().getFabController().showFab(FabManager.FabHideReason.ANTI);
    }
}
