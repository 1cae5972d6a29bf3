/*
 * Runs the SMS check in two requests: one asks the server to send a captcha to a phone, the other
 * checks the code the user typed. Results reach the UI only through the SmsCodeCallback given at
 * construction, and the presenter keeps no other state. Both requests send the phone number
 * encoded with SignUtil.encode, never in plain form.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.SignUtil;
import cn.m4399.operate.util.ActivityUtils;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;

import org.json.JSONObject;

class SmsCodePresenter {

    private final SmsCodeCallback callback;

    SmsCodePresenter(SmsCodeCallback callback) {
        this.callback = callback;
    }

    /**
     * The uid selects which user's device parameters are sent. Code 200 means the captcha was
     * sent. A network error only shows a toast and calls no callback method. Any other reply
     * passes the server's "config" object on, which optJSONObject gives as null when absent.
     */
    void requestSmsCode(String phone, String uid) {
        RequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/oauth-captcha.html")
                .addBodyParams(SdkProvider.getInstance().getDeviceParamsForUid(uid)
                        .with("phone", SignUtil.encode("TiXOU", phone)))
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> r) {
                        if (r.getCode() == 200) {
                            callback.onCaptchaSent();
                        } else if (r.isNetworkError()) {
                            ActivityUtils.showToastRes(
                                    ResUtils.getStringId("m4399_network_error_no_connection"));
                        } else {
                            callback.onConfigReceived(r.getData().getJson().optJSONObject("config"));
                        }
                    }
                });
    }

    void verifySmsCode(String code, String phone) {
        // onLoading is signalled before the request starts, so the UI can block input while it
        // waits.
        callback.onLoading();

        ParamMap<String, String> params = SdkProvider.getInstance().getDeviceParams()
                .with("phone", SignUtil.encode("TiXOU", phone))
                .with("sms_code", code);
        RequestBuilder.post()
                .setUrl("https://m.api.example/openapiv2/oauth-doPhoneValidate.html")
                .addBodyParams(params)
                .sendAs(JsonResponseHandler.class, new ResultCallback<JsonResponseHandler>() {
                    @Override
                    public void onResult(Result<JsonResponseHandler> r) {
                        if (r.getCode() == 200) {
                            // The credentials carry the plain phone and code as typed, not the
                            // encoded phone, plus type "1" and the server message for the next
                            // step.
                            callback.onVerified(new ParamsBuilder()
                                    .with("phone", phone).with("sms_code", code)
                                    .with("type", "1").with("message", r.getMessage()));
                        } else {
                            callback.onError(r.getMessage());
                        }
                        // Runs after both onVerified and onError, so a loading state opened by
                        // onLoading is always closed.
                        callback.onFinished();
                    }
                });
    }

    /**
     * For each verifySmsCode call the order is onLoading, then onVerified or onError, then
     * onFinished. onCaptchaSent and onConfigReceived come only from requestSmsCode.
     */
    public interface SmsCodeCallback {

        void onConfigReceived(JSONObject config);

        void onCaptchaSent();

        void onVerified(ParamsBuilder creds);

        void onError(String error);

        void onLoading();

        void onFinished();
    }
}
