/*
 * Runs a three-step gate on devices with the pad flavor: the network must be up, the game box must
 * be installed and new enough, and the game must be purchased. Each step is a row whose look comes
 * from a shared int table: state 3 means failed, 0 done, -1 disabled and any other value running.
 * A running purchase row launches the game box's paid check, and onActivityResult turns its answer
 * into row text and state. Network and package broadcasts trigger refreshStatus, onResume also
 * calls it, and onPause clears the last payment answer. On success, play-time reporting starts,
 * the verify panel shrinks, and after a delay the launcher's callback gets SUCCESS and the
 * activity closes.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

/**
 * Define the items of the list:
 * <ul>
 * <li>0: The sequence number of the item.</li>
 * <li>1: The title's resource id of the item.</li>
 * <li>2: The resource id of the action button's text, 0 for none.</li>
 * <li>3: The state of the item.</li>
 * </ul>
 */
public class CheckFragment extends AbsFragment {
    /**
     * Static and rebuilt by initSteps each time views are created; column 0 is the 1-based row
     * number and also the child index plus one.
     */
    private static int[][] items;

    private PadStateReceiver receiver;
    /**
     * Set when a running purchase row launches the paid check and cleared in onActivityResult, so
     * re-rendering a running row does not start a second check.
     */
    private boolean refreshing;
    /**
     * Holds -1 until a paid-check answer arrives and again after each onPause. Answers 1, 2 and 4
     * change what the purchase row's button does.
     */
    private int paymentResult = -1;

    /**
     * Marks the purchase row done, then after 500 ms starts reporting and the success animation,
     * which leaves the row visible briefly.
     */
    private void showVerifyResult(String reportUrl, String uid) {
        PlayTimeReporter reporter = new PlayTimeReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);

        items[2][1] = ResUtils.getStringId("m4399_pad_purchased_this_game");
        items[2][3] = 0; // done
        updateStepView(items[2]);

        findView(ResUtils.getIdRes("m4399_pad_verify_layout"))
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                reporter.startReporting(getContext());
                                animateVerifySuccess();
                            }
                        },
                        500);
    }

    private void updateStepView(int[] item) {
        int bgColor = ResUtils.getColorId("m4399_pad_color_white_dedede");
        int fgColor = ResUtils.getColorId("m4399_pad_color_black_de000000");
        int actionVis = View.GONE;
        int progressVis = View.VISIBLE;
        int ivOkVis = View.VISIBLE;
        // Any state other than 3, 0 or -1, such as 2, keeps the defaults: gray colors, spinner
        // shown, no action button.
        if (item[3] == 3) { // failure
            bgColor = ResUtils.getColorId("m4399_ope_color_ff5b45");
            fgColor = ResUtils.getColorId("m4399_ope_color_ff5b45");
            actionVis = View.VISIBLE;
            progressVis = View.GONE;
            ivOkVis = View.GONE;
        } else if (item[3] == 0) { // done
            bgColor = ResUtils.getColorId("m4399_ope_color_primary");
            fgColor = ResUtils.getColorId("m4399_ope_color_primary");
            progressVis = View.GONE;
        } else if (item[3] == -1) { // disabled
            bgColor = ResUtils.getColorId("m4399_pad_color_white_dedede");
            fgColor = ResUtils.getColorId("m4399_pad_color_gray_40000000");
            progressVis = View.GONE;
            actionVis = View.GONE;
        }

        LinearLayout container = (LinearLayout) findView(ResUtils.getIdRes("m4399_pad_id_ll_item"));
        View v = bindStep(container, item);
        ((GradientDrawable) v.findViewById(ResUtils.getIdRes("m4399_pad_tv_step")).getBackground())
                .setColor(getResources().getColor(bgColor));
        ((TextView) v.findViewById(ResUtils.getIdRes("m4399_pad_tv_title")))
                .setTextColor(getResources().getColor(fgColor));
        v.findViewById(ResUtils.getIdRes("m4399_pad_tv_set_action")).setVisibility(actionVis);

        View progress = v.findViewById(ResUtils.getIdRes("m4399_pad_progress"));
        progress.setVisibility(progressVis);
        // A disabled row keeps its check mark and spinner animation as they were, and never starts
        // a check.
        if (item[3] == -1) {
            return;
        }
        if (progressVis == View.GONE) {
            v.findViewById(ResUtils.getIdRes("m4399_pad_iv_ok")).setVisibility(ivOkVis); // ok
            progress.clearAnimation();
        } else if (!refreshing) {
            Animation rotate =
                    AnimationUtils.loadAnimation(
                            getContext(),
                            ResUtils.getAnimId(
                                    "m4399_ope_rotate_refresh"));
            progress.startAnimation(rotate);
            PadCheckLauncher.startPaidCheck(this);
            refreshing = true;
        }
    }

    /**
     * Rows must be added in order 1, 2, 3, since bindStep looks up the child at item[0] - 1 right
     * after adding.
     */
    private void addStepItem(int[] item, View.OnClickListener listener) {
        LinearLayout container = (LinearLayout) findView(ResUtils.getIdRes("m4399_pad_id_ll_item"));
        View view = Support.inflateView(
                ResUtils.getLayoutId("m4399_pad_flow_item"));
        container.addView(view);

        View v = bindStep(container, item);
        v.findViewById(ResUtils.getIdRes("m4399_pad_tv_set_action")).setOnClickListener(listener);

        int index = item[0];
        // Row 3 is the last, so its connector line at child index 2 is hidden.
        if (index == 3) { // hide for the latest item.
            container.getChildAt(index - 1)
                    .findViewById(ResUtils.getIdRes("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
        }
    }

    /**
     * All three rows start disabled with no action text; refreshStatus, called from onResume,
     * gives them real states.
     */
    private void initSteps() {
        items =
                new int[][]{
                        {
                                1,
                                ResUtils.getStringId("m4399_pad_connect_network"),
                                0,
                                -1
                        },
                        {
                                2,
                                ResUtils.getStringId("m4399_pad_install_game_box"),
                                0,
                                -1
                        },
                        {
                                3,
                                ResUtils.getStringId("m4399_pad_purchased"),
                                0,
                                -1
                        }
                };

        addStepItem(
                items[0],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PadStateReceiver.openNetworkSettings(getContext());
                    }
                });

        addStepItem(
                items[1],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The second flag is true only when the row currently shows the upgrade
                        // label, as set by refreshStatus for a too-old game box.
                        new GameBoxDownloader().downloadDefault(
                                getActivity(),
                                items[1][2] == ResUtils.getStringId(
                                        "m4399_pad_upgrade_now"),
                                ResUtils.getStringId(
                                        "m4399_ope_game_box_from_pad"));
                    }
                });

        addStepItem(
                items[2],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Answer 4 re-runs the check by marking the row running. Answer -1 or any
                        // other code does nothing here.
                        if (Checks.isNetworkAvailable()) {
                            if (paymentResult == 1) { // not login
                                PadCheckLauncher.openLoginRouter(getContext());
                            } else if (paymentResult == 2) { // not paid
                                PadCheckLauncher.openGameDetail(getContext());
                            } else if (paymentResult == 4) {
                                items[2][3] = 2; // running
                                updateStepView(items[2]);
                            }
                        } else {
                            ActivityUtils.showToastRes(
                                    ResUtils.getStringId("m4399_network_error_no_connection"));
                        }
                    }
                });
    }

    private void animateVerifySuccess() {
        final RelativeLayout verify =
                (RelativeLayout) findView(ResUtils.getIdRes("m4399_pad_verify_layout"));

        // Animates from the current measured height to 74 dp. With density 3 that is 74 * 3 + 0.5
        // = 222.5, stored as 222 px. When the fragment is detached, the fixed 2.162162 factor
        // gives 160 px.
        final int start = verify.getMeasuredHeight();
        final int end =
                (int)
                        ((74 * (isAdded() ? getResources().getDisplayMetrics().density : 2.162162f))
                                + 0.5f);
        final ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(500);
        animator.addListener(
                new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The views are swapped as soon as the animation begins, so the panel
                        // shrinks around the success content.
                        setViewVisible(ResUtils.getIdRes("m4399_pad_verify_container"), false);
                        setViewVisible(ResUtils.getIdRes("m4399_pad_success"), true);
                        setViewVisible(ResUtils.getIdRes("m4399_pad_tv_verify_pass_tip"), true);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        verify.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports success to the caller of
                                        // PadCheckLauncher.startCheck 800 ms after the shrink
                                        // ends, then closes the hosting activity.
                                        PadCheckLauncher.callback.onResult(Result.SUCCESS);
                                        closeActivity();
                                    }
                                },
                                800);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}
                });

        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams layoutParams = verify.getLayoutParams();
                        layoutParams.height = (Integer) animation.getAnimatedValue();
                        verify.setLayoutParams(layoutParams);
                    }
                });

        animator.start();
    }

    /**
     * Refreshes only the number, title, action text and line of an existing row; it does not
     * inflate one.
     */
    private View bindStep(LinearLayout container, int[] item) {
        View v = container.getChildAt(item[0] - 1);

        ((TextView) v.findViewById(ResUtils.getIdRes("m4399_pad_tv_step")))
                .setText(String.valueOf(item[0]));

        TextView title = (TextView) v.findViewById(ResUtils.getIdRes("m4399_pad_tv_title"));
        // Titles get 126 dp in portrait and 172 dp in landscape, where portrait means either the
        // SDK config or the activity's requested orientation.
        title.setMaxWidth(
                ResUtils.dipToPx(
                        SdkHolder.getInstance().getConfig().isPortrait()
                                        || getActivity().getRequestedOrientation()
                                                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                ? 126f
                                : 172f));
        title.setText(item[1]);

        TextView action = (TextView) v.findViewById(ResUtils.getIdRes("m4399_pad_tv_set_action"));
        // An action text of 0 leaves the button's previous label in place rather than clearing it.
        if (item[2] != 0) {
            action.setText(item[2]);
        }

        if (item[3] == -1) {
            container
                    .getChildAt(item[0] - 1)
                    .findViewById(ResUtils.getIdRes("m4399_pad_line"))
                    .setVisibility(View.GONE);
        } else {
            container
                    .getChildAt(item[0] - 1)
                    .findViewById(ResUtils.getIdRes("m4399_pad_line"))
                    .setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Rows depend on each other in order: without a network the later rows are left untouched. A
     * missing or too-old game box disables the purchase row and stops there.
     */
    void refreshStatus() {
        // Update step1 status.
        if (!Checks.isNetworkAvailable()) {
            items[0][1] = ResUtils.getStringId("m4399_pad_un_connect_network");
            items[0][3] = 3; // failed
            updateStepView(items[0]);
        } else {
            items[0][1] = ResUtils.getStringId("m4399_pad_connected_network");
            items[0][3] = 0; // done
            updateStepView(items[0]);

            String version = AppUtils.getGameCenterVersionName();
            // The version check is a plain string comparison done character by character, so
            // "3.7.9" sorts before "3.8.1" and counts as too old. An empty name means not
            // installed.
            if (TextUtils.isEmpty(version)
                    || version.compareTo("3.8.1")
                            < 0) { // failed

                items[1][1] =
                        ResUtils.getStringId(
                                TextUtils.isEmpty(version)
                                        ? "m4399_pad_not_installed_game_box"
                                        : "m4399_pad_game_box_version_is_lower");

                items[1][2] =
                        ResUtils.getStringId(
                                TextUtils.isEmpty(version)
                                        ? "m4399_pad_install_now"
                                        : "m4399_pad_upgrade_now");
                items[1][3] = 3; // failed
                updateStepView(items[1]);

                items[2][1] = ResUtils.getStringId("m4399_pad_purchased");
                items[2][3] = -1;
                updateStepView(items[2]);

                return;
            }

            items[1][1] = ResUtils.getStringId("m4399_pad_installed_game_box");
            items[1][3] = 0; // done
            updateStepView(items[1]);

            // After onPause cleared the last answer, resuming marks the purchase row running
            // again, which starts a fresh paid check.
            if (paymentResult == -1) {
                items[2][3] = 2; // running
                updateStepView(items[2]);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_pad_flow_fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for any result, so the next running row may launch another check.
        refreshing = false;

        switch (requestCode) {
            // Request code 2 is the one PadCheckLauncher.startPaidCheck uses.
            case 2:
                // Defaults to a generic failure with retry. This is kept for a null intent, for a
                // missing result extra (read as 0) and for answer 4.
                items[2][1] = ResUtils.getStringId("m4399_pad_failure");
                items[2][2] = ResUtils.getStringId("m4399_pad_retry");
                items[2][3] = 3; // failure

                if (data == null) {
                    updateStepView(items[2]);
                    return;
                }

                // 3 means paid. 1 and 2 get their own text and button. Any other value keeps the
                // generic failure set above.
                paymentResult = data.getIntExtra("result", 0);
                if (paymentResult == 3) { // success
                    showVerifyResult(
                            data.getStringExtra("report_url"), data.getStringExtra("uid"));
                    return;
                }
                if (paymentResult == 1) { // not login
                    items[2][1] = ResUtils.getStringId("m4399_pad_un_login");
                    items[2][2] = ResUtils.getStringId("m4399_pad_login_now");
                } else if (paymentResult == 2) { // not paid
                    items[2][1] = ResUtils.getStringId("m4399_pad_un_purchase");
                    items[2][2] = ResUtils.getStringId("m4399_pad_purchase_now");
                }

                items[2][3] = 3; // failure
                updateStepView(items[2]);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(AppUtils.getGameCenterVersionName())
                && AppUtils.getGameCenterVersionName()
                        .compareTo("6.3.0.37")
                        < 0) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DeviceUtils.adjustWindow(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only if the activity was alive in initViews, so unregistering
        // may throw; that exception is ignored.
        if (getActivity() != null && receiver != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver was not registered.
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the answer makes the next onResume treat the purchase step as not yet checked.
        paymentResult = -1;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshStatus();
    }

    @Override
    protected void initViews() {
        RelativeLayout verify =
                (RelativeLayout) findView(ResUtils.getIdRes("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) verify.getLayoutParams();
        // Panel width is 304 dp in portrait and 404 dp in landscape. It is left as laid out when
        // the activity is not alive.
        if (Checks.isActivityAlive(getActivity())) {
            layoutParams.width =
                    ResUtils.dipToPx(
                            SdkHolder.getInstance().getConfig().isPortrait()
                                            || getActivity().getRequestedOrientation()
                                                    == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                    ? 304f
                                    : 404f);
        }
        verify.setLayoutParams(layoutParams);
        initSteps();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        receiver = new PadStateReceiver(this);

        if (Checks.isActivityAlive(getActivity())) {
            // One receiver is registered under both filters: network changes and package added,
            // replaced or removed. A single unregisterReceiver in onDestroy removes both.
            getActivity().registerReceiver(receiver, intentFilter);
            getActivity().registerReceiver(receiver, packageFilter);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back press exits the app from the top activity and returns true, so it does not just
        // close this screen.
        AppUtils.exitApp(SdkProvider.getInstance().getTopActivity());
        return true;
    }
}
