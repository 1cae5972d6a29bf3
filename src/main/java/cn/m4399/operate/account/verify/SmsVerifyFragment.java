/*
 * Verifies a phone number by SMS code inside a dialog. The send button asks SmsCodePresenter for a
 * code. Its onCaptchaSent reply opens SmsVerifyDialog for the image captcha, and that dialog's
 * onSmsSent starts a 60-second countdown that hides the send button. Confirming checks the phone
 * and code and hands them to the presenter: onLoading and onFinished toggle a loading dialog, and
 * onVerified reports SUCCESS to the caller and closes. Dismissing stops the timer, closes the
 * captcha dialog and detaches the text watchers.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.support.app.LoadingDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

class SmsVerifyFragment extends VerifyBaseDialog implements View.OnClickListener,
        SmsVerifyDialog.SmsVerifyListener, SmsCodePresenter.SmsCodeCallback {
    private final String sessionToken;
    /**
     * Built once in the constructor with the same token and reused for every captcha request, so
     * its phone is set again on each open.
     */
    private final SmsVerifyDialog captchaDialog;
    private final LoadingDialog loadingDialog;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView countdownText;
    private Button sendCodeButton;
    private Button confirmButton;
    private SmsCodePresenter smsCodePresenter;

    /**
     * Runs 60 seconds with one-second ticks. The shown number is milliseconds divided by 1000 and
     * truncated, so 45500 ms left reads 45.
     */
    private final CountDownTimer countDown = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setText(ResUtils.getFormattedString(ResUtils.string("m4399_ope_verify_sms_down_timer_text"),
                    millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // When time runs out, the text is hidden and the send button returns so a new code can
            // be requested.
            countdownText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };

    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The phone must have exactly 11 characters and the code must be non-empty. Each
            // watcher also checks the other field, so editing either one re-evaluates the button.
            // Example: 10 digits with a 4-digit code keeps confirm disabled.
            confirmButton.setEnabled(s.toString().length() == 11 && !codeInput.getText().toString
                    ().isEmpty());
        }
    };

    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            confirmButton.setEnabled(!s.toString().isEmpty() && phoneInput.getText().toString()
                    .length() == 11);
        }
    };

    public SmsVerifyFragment(Activity activity, String token, ResultCallback<ParamsBuilder>
            callback) {
        super(activity, new AbsDialog
                .Builder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_verify_sms_fragment")), callback);
        // Lets getOwnerActivity return this activity in onConfigReceived, whose button finishes
        // it.
        setOwnerActivity(activity);
        loadingDialog = new LoadingDialog(activity, ResUtils.string("m4399_ope_loading"));
        captchaDialog = new SmsVerifyDialog(activity, token);
        sessionToken = token;
    }

    private void requestCaptcha() {
        String phone = phoneInput.getText().toString();
        // The same 11-character rule as the watchers, applied before the captcha dialog opens.
        if (phone.length() != 11) {
            ActivityUtils.showToastRes(ResUtils.string("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        // show clears the dialog and loads its image. The phone is set right after, which is in
        // time because the dialog reads it only when its confirm button is pressed.
        captchaDialog.show();
        captchaDialog.setPhone(phone);
    }

    private void submitSmsCode() {
        String code = codeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        // Checked again even though the watchers gate the button. The phone is tested before the
        // code, so when both are wrong only the phone error shows.
        if (phone.length() != 11) {
            ActivityUtils.showToastRes(ResUtils.string("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        if (code.isEmpty()) {
            ActivityUtils.showToastRes(ResUtils.string("m4399_ope_verify_sms_code_err_text"));
            return;
        }
        smsCodePresenter.verifySmsCode(code, phone);
    }

    @Override
    public void onFinished() {
        // Also called from the dismiss listener, so closing this dialog hides the loading dialog
        // too.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onConfigReceived(JSONObject params) {
        if (params != null) {
            String nickname = "";
            // The first element of buttons supplies the label of the message dialog's only button.
            // Without a buttons array, the label stays empty.
            JSONArray buttons = params.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject json = buttons.optJSONObject(0);
                nickname = json.optString("name", "");
            }
            AppDialog dialog = new AppDialog(getOwnerActivity(),
                    new Builder()
                            .setNegativeButton(nickname, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Besides closing the message, the button finishes the owner
                                    // activity, ending the whole screen rather than only this
                                    // dialog.
                                    getOwnerActivity().finish();
                                }
                            }),
                    params.optString("content"));
            dialog.show();
        }
    }

    @Override
    public void onLoading() {
        // Shown only when not already visible, so repeated onLoading calls do not show it twice.
        if (null != loadingDialog && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onCancel() {
        // Nothing to do yet.
    }

    @Override
    public void onSmsSent() {
        countdownText.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the layout while the countdown
        // text is shown.
        sendCodeButton.setVisibility(View.INVISIBLE);

        // Cancelling first restarts the count from 60 seconds when another SMS is sent before the
        // previous count ends.
        countDown.cancel();
        countDown.start();
    }

    @Override
    public void onCaptchaSent() {
        requestCaptcha();
    }

    @Override
    public void onError(String message) {
        ActivityUtils.showToast(message);
    }

    @Override
    public void onVerified(ParamsBuilder extras) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The toast uses the message entry of the presenter's params, and the same params are then
        // passed to the caller.
        ActivityUtils.showToast(extras.get("message"));
        callback.onResult(new Result<>(Result.SUCCESS, extras));
        dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResUtils.id("m4399_sms_verify_code_btn")) {
            // The phone is passed without a length check here. requestCaptcha checks it once the
            // presenter calls onCaptchaSent.
            smsCodePresenter.requestSmsCode(phoneInput.getText().toString(), sessionToken);
        } else if (id == ResUtils.id("m4399_ope_sms_verify_confirm_btn")) {
            submitSmsCode();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        phoneInput = findViewById(ResUtils.id("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(ResUtils.getString(ResUtils.string("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);
        codeInput = findViewById(ResUtils.id("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResUtils.id("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResUtils.id("m4399_ope_sms_verify_confirm_btn"));
        countdownText = findViewById(ResUtils.id("m4399_sms_verify_down_timer_text"));

        smsCodePresenter = new SmsCodePresenter(this);

        // Fill the tips text with the value for "sdk_captcha_sms".
        LabelIndexLoader.loadLabel("sdk_captcha_sms", new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                setText(ResUtils.id("m4399_ope_verify_sms_tips"), result.getData());
            }
        });

        // Constraint the input here.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);
        // The code is capped at 6 digits, while any non-empty length enables confirm. The phone
        // cap of 11 is also the exact length the watchers require.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(ResUtils.getString(ResUtils.string("m4399_action_done")),
                EditorInfo.IME_ACTION_DONE);

        sendCodeButton.setOnClickListener(this);
        // Registers this dialog so the captcha dialog's onSmsSent starts the countdown here.
        captchaDialog.setListener(this);
        confirmButton.setOnClickListener(this);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the countdown and closes the captcha dialog along with this one. It then
                // removes both watchers and hides the loading dialog through onFinished.
                countDown.cancel();
                captchaDialog.dismiss();

                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);
                onFinished();
            }
        });
    }
}
