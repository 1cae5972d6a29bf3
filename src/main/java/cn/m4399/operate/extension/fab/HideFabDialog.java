/*
 * Shows a dialog where the user picks how the floating button is hidden: an option tied to the
 * flip sensor, or an option stored under the start-game preference key. checkAndShow is the entry
 * point. It skips the dialog on devices without a flip sensor and opens at most one dialog at a
 * time. The static fields hideEnabled, startGameHide and showing are shared between these static
 * entry points and the open dialog instance. Taps on either option only update the checkboxes and
 * the pending choice. The confirm button writes the choice to preferences and updates the fab
 * controller, while cancel shows the fab again.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.StatHelper;

class HideFabDialog extends BaseDialog {
    /**
     * Set true on confirm, false on cancel, and to the argument in saveChoice. It lives only in
     * memory, so in a new process it stays false until one of these runs.
     */
    private static boolean hideEnabled;
    /**
     * Holds the pending choice while the dialog is open. It is seeded from the preference in
     * initData and changed by the two select methods, and it is written back only when the user
     * confirms.
     */
    private static boolean startGameHide;
    /**
     * Set true in initData and cleared when the dialog is dismissed; while true, checkAndShow
     * opens no second dialog.
     */
    private static boolean showing;

    private RelativeLayout setTwoLayout;
    private LinearLayout setOneLayout;
    private NetworkImageView descImage;
    private CheckBox startGameCheck;
    private CheckBox sensorCheck;

    /**
     * The dialog's layout comes from the builder's message resource, and the dialog width is fixed
     * by a dimension resource.
     */
    HideFabDialog(Activity activity, AbsDialog.Builder builder) {
        super(
                activity,
                builder.setMessage(ResUtils.getLayoutId("m4399_ope_fab_hide_dialog_layout"))
                        .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304")));
    }

    /**
     * Wraps the url in a minimal page whose image stretches to fill the viewport, so a GIF can be
     * animated by a WebView.
     */
    private String buildImageHtml(String url) {
        return "<!DOCTYPE html>"
                + "<html>"
                + "<head>"
                + "    <meta charset=\"UTF-8\">"
                + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "    <title>img</title>"
                + "</head>"
                + "<body>"
                + "    <img src=\"" + url + "\" style=\"width: 100%;height: 100%;\"/>"
                + "</body>"
                + "</html>";
    }

    private static boolean isStartGameHidden() {
        return PrefUtil.getBoolean("key_fab_hide_start_game", false);
    }

    /**
     * Reads the same preference as isStartGameHidden, for callers outside this class.
     */
    static boolean isHideAtStart() {
        return isStartGameHidden();
    }

    static boolean isSensorSet() {
        return PrefUtil.getBoolean("key_fab_hide_sensor_set", false);
    }

    /**
     * Unlike selectStartGameMode, this writes the sensor preference at once, so the preference
     * stays true even if the user then cancels.
     */
    private void selectSensorMode() {
        startGameHide = false;

        sensorCheck.setChecked(true);
        startGameCheck.setChecked(false);

        ImageLoader.getInstance()
                .withUrl(SdkProvider.getInstance().getConfig().hideGuide.setOneImage)
                .displayInto(descImage);
        setOneLayout.setBackground(
                ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));
        setTwoLayout.setBackground(
                ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_shape_r10_gray")));

        PrefUtil.putBoolean("key_fab_hide_sensor_set", true);
    }

    /**
     * Only changes the in-memory choice; nothing reaches preferences until the confirm button
     * runs.
     */
    private void selectStartGameMode() {
        sensorCheck.setChecked(false);
        startGameCheck.setChecked(true);

        ImageLoader.getInstance()
                .withUrl(SdkProvider.getInstance().getConfig().hideGuide.setTwoImage)
                .displayInto(descImage);
        setTwoLayout.setBackground(
                ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));
        setOneLayout.setBackground(
                ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_shape_r10_gray")));

        startGameHide = true;
    }

    /**
     * With a fresh install, sensor_set is false, so this is true whatever else is stored. After
     * confirming the sensor option, start_game is false and sensor_set is true, giving false.
     * After confirming the start-game option in this process, it gives true; in a later process
     * hideEnabled is false, so it gives false until saveChoice sets it.
     */
    static boolean shouldHide() {
        return (hideEnabled && isStartGameHidden()) || !isSensorSet();
    }

    private void loadAnimation() {
        // Shows the bundled GIF inside the dialog's web view, with that view's progress bar
        // hidden.
        AlWebView view = findViewById(ResUtils.getIdRes("m4399_fab_hide_webview_gif"));

        view.setVisibility(View.VISIBLE);
        view.makeTransparent();
        view.findViewById(ResUtils.getIdRes("m4399_smooth_progress_bar"))
                .setVisibility(View.GONE);

        WebView webView = view.findViewById(ResUtils.getIdRes("m4399_native_webview"));
        webView.loadDataWithBaseURL(
                "file:///android_asset/", buildImageHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif"),
                null, null, null);
        webView.setFocusable(false);
        webView.setClickable(false);
        // Returning false lets the touch continue to other handlers, while ACTION_DOWN still
        // selects the sensor option, so touching the animation acts like tapping option one.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    selectSensorMode();
                }
                return false;
            }
        });
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity or the cast throws
     * ClassCastException.
     */
    private static void showDialog(Context context) {
        new HideFabDialog((Activity) context, new AbsDialog.Builder()
                .setNegativeButton(ResUtils.getStringId("m4399_ope_fab_hide_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideEnabled = true;
                        showing = false;
                        dialog.dismiss();

                        StatHelper.report(158);

                        // Preferences are written before updateFabInfo, so that call reads the
                        // start-game value just chosen.
                        PrefUtil.putBoolean("key_fab_hide_start_game", startGameHide);
                        PrefUtil.putBoolean("key_fab_hide_sensor_set", true);

                        SdkProvider.getInstance().getFabController()
                                .updateFabInfo(HideFabDialog.isStartGameHidden(), "", "");
                        // The toast tells the user how the fab comes back: on the next start for
                        // the start-game option, or by flipping the device when a flip sensor is
                        // supported.
                        if (startGameHide) {
                            ActivityUtils.showToastRes(
                                    ResUtils.getStringId("m4399_ope_fab_hide_display_next_startup"));

                            StatHelper.report(157);
                        } else {
                            ActivityUtils.showToastRes(
                                    ResUtils.getStringId(FlipSensor.isSupported() ?
                                            "m4399_ope_fab_hide_flip_device_redisplay" :
                                            "m4399_ope_fab_hide_device_not_support"));
                        }
                    }
                }).setPositiveButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves preferences as they are, apart from any sensor flag that
                        // selectSensorMode already wrote.
                        hideEnabled = false;
                        showing = false;
                        SdkProvider.getInstance().getFabController()
                                .showFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
                        dialog.dismiss();
                        StatHelper.report(159);
                    }
                })).show();
    }

    static void checkAndShow(Context context) {
        // Without a flip sensor, no dialog is shown: the fab is hidden straight away with a toast,
        // and no preference is written here.
        if (!FlipSensor.isSupported()) {
            ActivityUtils.showToastRes(
                    ResUtils.getStringId("m4399_ope_fab_hide_display_next_startup"));
            SdkProvider.getInstance().getFabController()
                    .hideFab(FabManager.FabHideReason.ASSIST_HIDE_DIALOG);
            return;
        }

        // Stops a second dialog from opening on top of one that is already showing.
        if (showing) {
            return;
        }

        showDialog(context);
    }

    /**
     * Records a hide choice without the dialog, marking the sensor step as done so shouldHide no
     * longer forces hiding through its !isSensorSet() branch.
     */
    static void saveChoice(boolean hideOnStartUp) {
        PrefUtil.putBoolean("key_fab_hide_sensor_set", true);

        // Save the result and hide the fab.
        hideEnabled = hideOnStartUp;
        PrefUtil.putBoolean("key_fab_hide_start_game", hideOnStartUp);
        SdkProvider.getInstance().getFabController()
                .hideFab(FabManager.FabHideReason.CENTER_SET_HIDE);
    }

    @Override
    public void dismiss() {
        // Clears the flag on every path that goes through dismiss, not only the two buttons, so
        // checkAndShow can open the dialog again.
        showing = false;
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On regaining focus the start-game box is checked only when the sensor box is not.
        if (hasFocus) {
            startGameCheck.setChecked(!sensorCheck.isChecked());
        }
    }

    @Override
    protected void initData() {
        FiniteLayout finiteLayout = findViewById(ResUtils.getIdRes("m4399_ope_fab_id_finite_ll"));
        // Caps the dialog's content height at a dimension resource.
        finiteLayout.setCustomHeight(ResUtils.getDimenId("m4399_ope_fab_dialog_height"));

        startGameHide = PrefUtil.getBoolean("key_fab_hide_start_game", false);
        showing = true;

        setTwoLayout = findViewById(ResUtils.getIdRes("m4399_ope_id_content_set_two_rl"));
        setOneLayout = findViewById(ResUtils.getIdRes("m4399_ope_id_content_set_one_ll"));
        descImage = findViewById(ResUtils.getIdRes("m4399_fab_hide_iv_text_desc"));

        StatHelper.report(156);

        // Make ScrollView go to top!!
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = findViewById(ResUtils.getIdRes("m4399_ope_id_fab_hide_dialog_scroll"));
                scrollView.scrollTo(0, 0);
            }
        }, 100);

        startGameCheck = findViewById(ResUtils.getIdRes("m4399_fab_hide_start_game"));
        sensorCheck = findViewById(ResUtils.getIdRes("m4399_fab_hide_sensor"));

        // With no stored choice, both flags are false and this is true, so the sensor option
        // starts selected. Only with start_game true and sensor_set true does the start-game
        // option start selected.
        boolean useSensor = !HideFabDialog.isStartGameHidden() || !HideFabDialog.isSensorSet();
        setOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorMode();
            }
        });
        sensorCheck.setChecked(useSensor);
        startGameCheck.setChecked(!useSensor);

        setOneLayout.setBackground(ResUtils.getDrawable(useSensor ?
                ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green") :
                ResUtils.getDrawableId("m4399_ope_shape_r10_gray")));
        setTwoLayout.setBackground(ResUtils.getDrawable(useSensor ?
                ResUtils.getDrawableId("m4399_ope_shape_r10_gray") :
                ResUtils.getDrawableId("m4399_ope_shape_r10_outline_green")));

        setTwoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameMode();
            }
        });

        loadAnimation();

        AlignTextView setOneLayoutText = findViewById(ResUtils.getIdRes("m4399_fab_hide_text_set_one"));
        setOneLayoutText.setStyledText(
                SdkProvider.getInstance().getConfig().hideGuide.setOneText,
                ResUtils.getColorId("m4399_ope_color_bind_skip"), 2f, 14);
        setOneLayoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorMode();
            }
        });

        AlignTextView setTwoLayoutText = findViewById(ResUtils.getIdRes("m4399_fab_hide_text_set_two"));
        setTwoLayoutText.setStyledText(
                SdkProvider.getInstance().getConfig().hideGuide.setTwoText,
                ResUtils.getColorId("m4399_ope_color_bind_skip"), 2f, 14);
        setTwoLayoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameMode();
            }
        });

        descImage = findViewById(ResUtils.getIdRes("m4399_fab_hide_iv_text_desc"));

        // The first image shown matches the option that starts selected.
        ImageLoader.getInstance()
                .withUrl(useSensor ?
                        SdkProvider.getInstance().getConfig().hideGuide.setOneImage :
                    SdkProvider.getInstance().getConfig().hideGuide.setTwoImage)
                .displayInto(descImage);
    }
}
