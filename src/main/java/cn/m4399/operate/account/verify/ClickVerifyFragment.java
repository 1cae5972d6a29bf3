/*
 * Runs a tap-the-points captcha in a dialog. The layout reports the chosen points or a refresh
 * request, the presenter loads an image and prompt or checks the points, and its callbacks move
 * the layout between loading, failed and success states. A wrong answer shows the failure and then
 * loads a new captcha after a short delay. A passed check delivers SUCCESS to the caller and
 * closes the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

class ClickVerifyFragment extends VerifyBaseDialog implements
        ClickVerifyLayout.ClickListener, ClickVerifyPresenter.ClickVerifyCallback {
    private final String captchaUrl;
    /**
     * Created with the constructing thread's looper, so the delayed retry runs on that thread.
     */
    private final Handler handler = new Handler();
    private ClickVerifyLayout captchaLayout;
    /**
     * Resets the layout and loads a fresh captcha. presenter is read only when the task runs, and
     * the task is only posted from onVerifyError, after initViews has assigned it.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            captchaLayout.resetCaptcha();
            // Load a new captcha after a failed attempt
            presenter.loadCaptcha(captchaUrl);
        }
    };
    private boolean pendingRefresh = false;
    private ClickVerifyPresenter presenter;

    public ClickVerifyFragment(Activity activity, String captchaUrl, ResultCallback<ParamsBuilder>
            callback) {
        super(activity,
                new AbsDialog.Builder().setLayout(ResUtils.getLayoutId("m4399_ope_verify_click_fragment")),
                callback);
        this.captchaUrl = captchaUrl;
    }

    @Override
    public void onVerified(ParamsBuilder extras) {
        captchaLayout.showSuccess();
        captchaLayout.stopRefreshing();

        ActivityUtils.showToastRes(ResUtils.string("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.SUCCESS, extras));
        dismiss();
    }

    @Override
    public void onVerifyError(String message) {
        if (TextUtils.isEmpty(message) || message.equals(ResUtils.getString(ResUtils
                .string("m4399_ope_verify_network_err_text")))) {
            // Network error or empty message: show it without reloading the captcha.
            ActivityUtils.showToast(message);
            captchaLayout.stopRefreshing();
        } else {
            captchaLayout.showFailed();

            // Removing first keeps at most one retry queued. Example: two failures 300 ms apart
            // produce a single reload, 800 ms after the second.
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, 800);
        }
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        captchaLayout.startRefreshing();

        presenter.verifyPoints(points);
    }

    @Override
    public void onRefresh(boolean requestCaptcha) {
        captchaLayout.startRefreshing();

        captchaLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
        // Every refresh here arms the countdown, whatever requestCaptcha says.
        pendingRefresh = true;
    }

    @Override
    public void onLoadError(String message) {
        captchaLayout.stopRefreshing();
        captchaLayout.stopCountdown();

        ActivityUtils.showToast(message);
    }

    @Override
    public void onCaptchaLoaded(Bitmap image, String prompt) {
        captchaLayout.stopRefreshing();
        captchaLayout.showCaptcha(image, prompt);

        // Loads started by initViews or by the retry task leave pendingRefresh false, so only a
        // refresh starts the countdown.
        if (pendingRefresh) {
            pendingRefresh = false;
            captchaLayout.startCountdown();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        captchaLayout = findViewById(ResUtils.id("m4399_click_captcha_layout"));
        captchaLayout.setListener(this);

        presenter = new ClickVerifyPresenter(this);

        captchaLayout.startRefreshing();
        captchaLayout.resetCaptcha();
        presenter.loadCaptcha(captchaUrl);
    }
}
