/*
 * Hosts a ClickVerifyView where the user taps points on a captcha picture, and forwards the
 * selected points to a ClickListener. Around it, the layout shows the task text, the result and
 * the refresh controls. The constructor ends in resetCaptcha, so the layout starts in its loading
 * look until showCaptcha supplies the image and the title. showSuccess and showFailed restyle the
 * title bar with white text on a green or failure background. The countdown methods swap a 3
 * second countdown with the refresh control, and a click on that control reports onRefresh(true).
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

import java.util.List;

public class ClickVerifyLayout extends RelativeLayout
        implements View.OnClickListener, ClickVerifyView.PointsListener {
    /**
     * Counts down 3 seconds in whole, truncated seconds; when it finishes, the refresh control
     * reappears.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String time = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(time);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshView.setVisibility(VISIBLE);
        }
    };
    private final ClickVerifyView verifyView;// Click progress view
    private final View loadingView;
    private final LoadingView refreshView;
    private final TextView countdownText;
    private final TextView titleBar;
    private ClickListener listener;


    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View root = LayoutInflater.from(getContext())
                .inflate(ResUtils.getLayoutId("m4399_ope_verify_click_layout"), this);
        loadingView = root.findViewById(ResUtils.getIdRes("m4399_click_captcha_loading_view"));
        refreshView = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_refresh_progress"));
        verifyView = root.findViewById(ResUtils.getIdRes("m4399_click_captcha_view"));
        countdownText = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_refresh_countdown"));
        titleBar = root.findViewById(ResUtils.getIdRes("m4399_click_captcha_bar"));

        verifyView.setListener(this);
        refreshView.setOnClickListener(this);

        {
            // Writes the loaded label into the title view when the result arrives.
            LabelIndexLoader.loadLabel("sdk_captcha_captcha", new ResultCallback<String>() {
                @Override
                public void onResult(Result<String> result) {
                    ((TextView) root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_title")))
                            .setText(result.getData());
                }
            });
        }

        resetCaptcha();
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            listener.onPointsSelected(points);
        }
    }

    public void showFailed() {
        titleBar.setText(ResUtils.getStringId("m4399_ope_verify_failed"));
        // -1 is the colour int for opaque white.
        titleBar.setTextColor(-1);
        titleBar.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    public void showCaptcha(Bitmap bg, String title) {
        loadingView.setVisibility(INVISIBLE);
        verifyView.setVisibility(VISIBLE);
        titleBar.setText(title);
        // Restores the grey text colour and background that showSuccess or showFailed may have
        // replaced.
        titleBar.setTextColor(getResources().getColor(ResUtils.getColorId("m4399_ope_color_a3000000")));
        titleBar.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_gray"));

        // Scales the image to the view's current height, rounds 5 dp corners, then clears the
        // markers from any previous attempt.
        bg = BitmapUtils.scaleToHeight(bg, verifyView.getHeight());
        bg = BitmapUtils.roundCorners(bg, ResUtils.dipToPx(5));
        verifyView.setImageBitmap(bg);
        verifyView.reset();
    }

    public void resetCaptcha() {
        // Hides the picture behind the loading view and blanks the title.
        loadingView.setVisibility(VISIBLE);
        verifyView.setVisibility(INVISIBLE);

        titleBar.setText("");
        titleBar.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_gray"));
    }

    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
        countDownTimer.start();
    }

    public void stopCountdown() {
        countDownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    public void startRefreshing() {
        refreshView.startLoading();
    }

    public void stopRefreshing() {
        refreshView.stopLoading();
    }

    public void showSuccess() {
        titleBar.setText(ResUtils.getStringId("m4399_ope_verify_success_text"));
        titleBar.setTextColor(-1);
        titleBar.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_shape_r4_green"));
    }

    @Override
    public void onClick(View v) {
        // onRefresh(true) signals a refresh the user asked for.
        if (v.getId() == ResUtils.getIdRes("m4399_seek_captcha_refresh_progress")) {
            if (null != listener) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops pending ticks from updating the views of a detached layout.
        countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(ClickListener clickCallback) {
        listener = clickCallback;
    }

    public interface ClickListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);

        void onRefresh(boolean clicked);
    }
}
