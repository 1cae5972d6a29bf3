/*
 * Handles the image captcha that guards sending an SMS code. loadCaptcha posts the device
 * parameters for the session token, stores the returned captcha id and decodes its image. sendSms
 * posts that id with the typed code and the encoded phone number. Outcomes go to
 * SmsCaptchaCallback, and sendSms relies on an earlier successful load for the captcha id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

import cn.m4399.operate.SignUtil;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

class SmsCaptchaPresenter {
    private String captchaId;
    private final SmsCaptchaCallback listener;

    SmsCaptchaPresenter(SmsCaptchaCallback listener) {
        this.listener = listener;
    }

    void sendSms(String code, String phone, String token) {
        // A null or empty code is sent as an empty string, so captcha_code is never null.
        if (code == null || code.isEmpty()) {
            code = "";
        }
        RequestBuilder.post().setUrl("https://api.example/openapiv2/oauth-smPhoneSms.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParamsForUid(token)
                        .with("captcha_id", captchaId)
                        .with("captcha_code", code)
                        .with("phone", SignUtil.encode("TiXOU", phone)))
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        int responseCode = result.getCode();
                        // This endpoint uses 200 for success. Code 10211 replaces the server
                        // message with a local phone-number error text, and any other code
                        // forwards the server message to onSmsFailed.
                        if (responseCode == 200) {
                            listener.onSmsSuccess();
                        } else if (responseCode == 10211) {
                            String message = ResUtils.getString(ResUtils.string
                                    ("m4399_ope_verify_sms_phone_number_err_text"));
                            listener.onPhoneNumberError(message);
                        } else {
                            listener.onSmsFailed(result.getMessage());
                        }
                    }
                });
    }

    void loadCaptcha(String token) {
        RequestBuilder.post().setUrl("https://api.example/openapiv2/oauth-captcha.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParamsForUid(token))
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> result) {
                        if (result.getCode() == 200) {
                            JSONObject json = result.getData().getJson();
                            // Stored for the next sendSms. Each successful load replaces it, so
                            // sendSms sends the id of the latest image.
                            captchaId = json.optString("captcha_id");
                            byte[] array = Base64.decode(json.optString("image"), Base64.DEFAULT);
                            Bitmap image = BitmapFactory.decodeByteArray(array, 0, array.length);
                            listener.onCaptchaImage(image);
                        } else {
                            listener.onCaptchaError(result.getMessage());
                        }
                    }
                });
    }

    public interface SmsCaptchaCallback {
        void onCaptchaImage(Bitmap bitmap);

        void onPhoneNumberError(String msg);

        void onCaptchaError(String msg);

        void onSmsFailed(String msg);

        void onSmsSuccess();
    }
}
