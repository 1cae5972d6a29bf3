/*
 * Runs a slide-to-fit captcha in a dialog. The layout reports a finished drag or a refresh
 * request, the presenter fetches the captcha or checks the offset, and the presenter's callbacks
 * switch the layout between its loading, success and failure states. When a check passes, the
 * caller's callback receives a SUCCESS result with the presenter's params and the dialog closes.
 * The layout and presenter are only assigned in initViews, which also starts the first load.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

class BlockVerifyFragment extends VerifyBaseDialog implements
        BlockVerifyLayout.VerifyListener, BlockVerifyPresenter.BlockVerifyCallback {
    private final String captchaUrl;
    private BlockVerifyLayout captchaLayout;
    /**
     * Set only by a refresh that asks for a new captcha. The next successful load clears it and
     * starts the layout's countdown.
     */
    private boolean pendingRefresh = false;
    private BlockVerifyPresenter presenter;

    public BlockVerifyFragment(Activity activity, String captchaUrl, ResultCallback<ParamsBuilder>
            callback) {
        super(activity, new AbsDialog.Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_verify_block_fragment")), callback);
        this.captchaUrl = captchaUrl;
    }

    @Override
    public void onSeekEnd(int xOffsetAbs) {
        captchaLayout.startRefreshing();
        // The presenter sends the loaded captcha's id with the offset, so a captcha must have
        // loaded before any drag is checked.
        presenter.verifyPosition(xOffsetAbs);
    }

    @Override
    public void onVerified(ParamsBuilder extras) {
        captchaLayout.showSeekSuccess();
        captchaLayout.stopRefreshing();

        ActivityUtils.showToastRes(ResUtils.string("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.SUCCESS, extras));
        dismiss();
    }

    @Override
    public void onVerifyError(String message) {
        boolean isSeekFailed = true;
        // Only the exact network-error string leaves the refreshing state and reports
        // finishVerify(false). Any other message goes to finishVerify(true), and stopRefreshing is
        // not called on that path.
        if (message.equals(ResUtils.getString(ResUtils.string("m4399_ope_verify_network_err_text")))) {
            ActivityUtils.showToast(message);
            captchaLayout.stopRefreshing();
            isSeekFailed = false;
        }
        captchaLayout.finishVerify(isSeekFailed);
    }

    @Override
    public void onRefresh(boolean requestCaptcha) {
        captchaLayout.startRefreshing();

        captchaLayout.showLoading();
        presenter.loadCaptcha(captchaUrl);
        if (requestCaptcha) {
            pendingRefresh = true;
        }
    }

    @Override
    public void onCaptchaLoaded(CaptchaData data) {
        captchaLayout.stopRefreshing();
        captchaLayout.showBlocks(data);

        if (pendingRefresh) {
            pendingRefresh = false;
            captchaLayout.startCountdown();
        }
    }

    @Override
    public void onLoadError(String message) {
        captchaLayout.stopRefreshing();
        captchaLayout.stopCountdown();

        ActivityUtils.showToast(message);
    }

    @Override
    protected void initViews() {
        super.initViews();

        captchaLayout = findViewById(ResUtils.id("m4399_block_captcha_layout"));
        captchaLayout.setListener(this);

        presenter = new BlockVerifyPresenter(this);

        captchaLayout.startRefreshing();
        captchaLayout.showLoading();
        // This first load leaves pendingRefresh false, so no countdown starts for it.
        presenter.loadCaptcha(captchaUrl);
    }
}
