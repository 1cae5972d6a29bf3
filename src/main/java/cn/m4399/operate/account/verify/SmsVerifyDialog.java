/*
 * Shows the image captcha that must be answered before an SMS code is sent. Each show clears the
 * input and loads a new image, and tapping the image or the status text reloads it. Confirming
 * sends the typed code with the phone given by setPhone and the session token. The presenter's
 * callbacks switch between image, loading and failed states, and between the confirm button and
 * its loading view. A sent SMS and a cancel are reported to the SmsVerifyListener when one is set.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ResUtils;

public class SmsVerifyDialog extends AbsDialog implements View.OnClickListener,
        SmsCaptchaPresenter.SmsCaptchaCallback {
    private EditText codeInput;
    private ImageView captchaView;
    private TextView statusText;
    private Button confirmButton;
    private View confirmLoading;
    private SmsCaptchaPresenter presenter;
    private SmsVerifyDialog.SmsVerifyListener listener;
    private final String sessionToken;
    /**
     * Read only when confirm is pressed, so setting it after show is early enough.
     */
    private String phone;

    public SmsVerifyDialog(Activity activity, String sessionToken) {
        super(activity, new Builder().setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base")).setLayout(
                ResUtils.getLayoutId("m4399_ope_verify_sms_dialog")));
        this.sessionToken = sessionToken;
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the request, then switches to the loading text. That also disables taps on the status
     * text until a result arrives.
     */
    private void refreshCaptcha() {
        presenter.loadCaptcha(sessionToken);

        showLoading();
    }

    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        captchaView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        // Enabling the status text lets a tap on the failure message reach onClick and reload the
        // captcha.
        statusText.setEnabled(true);
        statusText.setText(ResUtils.string("m4399_ope_verify_loading_fail_text"));
    }

    private void showLoading() {
        captchaView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        // A disabled view delivers no clicks, so repeated taps during loading start no further
        // requests.
        statusText.setEnabled(false);
        statusText.setText(ResUtils.getString(ResUtils.string("m4399_ope_loading")));
    }

    private void showCaptchaView() {
        captchaView.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        codeInput = findViewById(ResUtils.id("m4399_ope_sms_verify_dialog_editor"));
        // 6 is the value of EditorInfo.IME_ACTION_DONE.
        codeInput.setImeActionLabel(ResUtils.getString(ResUtils.string("m4399_action_confirm")), 6);
        captchaView = findViewById(ResUtils.id("m4399_ope_sms_verify_pic_view"));
        statusText = findViewById(ResUtils.id("m4399_ope_sms_verify_loading_view"));
        confirmButton = findViewById(ResUtils.id("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(ResUtils.id("m4399_ope_sms_verify_dialog_confirm_loading"));
        presenter = new SmsCaptchaPresenter(this);
        setClickListener(ResUtils.id("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        captchaView.setOnClickListener(this);
        statusText.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Nothing to do yet.
    }

    @Override
    public void onCaptchaImage(Bitmap bitmap) {
        showCaptchaView();
        captchaView.setImageBitmap(bitmap);
    }

    @Override
    public void onPhoneNumberError(String message) {
        ActivityUtils.showToast(message);
        // The confirm button is restored before closing, so the next show opens with the button
        // rather than its loading view. Unlike onSmsSuccess, no listener method is called on this
        // path.
        showConfirmButton();
        dismiss();
    }

    @Override
    public void onCaptchaError(String message) {
        showLoadFailed();
    }

    @Override
    public void onSmsFailed(String message) {
        showConfirmButton();
        // A failed send gets a new image and an empty input. The toast is skipped when the message
        // is empty.
        refreshCaptcha();
        codeInput.setText("");
        if (!message.isEmpty()) {
            ActivityUtils.showToast(message);
        }
    }

    @Override
    public void onSmsSuccess() {
        showConfirmButton();
        if (listener != null) {
            // The listener is notified before dismiss, so the host starts its countdown while this
            // dialog is still open.
            listener.onSmsSent();
        }
        dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResUtils.id("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showConfirmLoading();
            presenter.sendSms(codeInput.getText().toString(), phone, sessionToken);
        } else if (id == ResUtils.id("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // Cancel closes the dialog first, then tells the listener.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == ResUtils.id("m4399_ope_sms_verify_pic_view") || id == ResUtils
                .id("m4399_ope_sms_verify_loading_view")) {
            // Both the image and the status text reload the captcha. The status text only fires
            // while enabled, which is after a load failure.
            refreshCaptcha();
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void show() {
        super.show();
        // Every show starts with an empty code and a new image.
        codeInput.setText("");
        refreshCaptcha();
    }

    public void setListener(SmsVerifyListener listener) {
        this.listener = listener;
    }

    public interface SmsVerifyListener {
        void onCancel();

        void onSmsSent();
    }
}
