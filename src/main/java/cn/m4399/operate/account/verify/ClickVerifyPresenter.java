/*
 * Talks to the captcha service for the tap captcha. loadCaptcha decodes the returned image, keeps
 * the captcha id and builds the prompt, and verifyPoints sends the tapped points as JSON under
 * that id. Results go to ClickVerifyCallback, and a check uses whatever id the last successful
 * load stored.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import java.util.List;

import org.json.JSONObject;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

class ClickVerifyPresenter {
    private String captchaId;
    private final ClickVerifyCallback listener;

    ClickVerifyPresenter(ClickVerifyCallback listener) {
        this.listener = listener;
    }

    /**
     * Builds the JSON answer by hand with fixed w and h values. It appends each point followed by
     * a comma, then deletes the last comma before closing the array. Example: points (10, 20) and
     * (30, 40) give {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String encodePoints(List<Pair<Integer, Integer>> points) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> pair : points) {
            sb.append("{\"x\":").append(pair.first)
                    .append(",\"y\":").append(pair.second)
                    .append("},");
        }
        int index = sb.lastIndexOf(",");
        sb.replace(index, index + 1, "");

        sb.append("]}");
        return sb.toString();
    }

    void loadCaptcha(String url) {
        RequestBuilder.get().setUrl(url)
                .sendAs(JsonResponseHandler.class,
                        new ResultCallback<JsonResponseHandler>() {
                            @Override
                            public void onResult(Result<JsonResponseHandler> result) {
                                // Code 100 means success for this service. Any other code passes
                                // the server message to onLoadError.
                                if (result.getCode() == 100) {
                                    JSONObject json = result.getData().getJson();
                                    // The image arrives as Base64 text under img and is decoded
                                    // into a Bitmap for the layout.
                                    byte[] picArray = Base64.decode(json.optString("img"),
                                            Base64.DEFAULT);
                                    Bitmap captchaImage = BitmapFactory.decodeByteArray(picArray, 0,
                                            picArray.length);
                                    captchaId = json.optString("captchaId");
                                    // The text field is inserted into a localized prompt string
                                    // rather than shown on its own.
                                    String prompt = ResUtils.getFormattedString(ResUtils.string
                                            ("m4399_ope_verify_click_captcha_text"), json
                                            .optString("text"));
                                    listener.onCaptchaLoaded(captchaImage, prompt);
                                } else {
                                    listener.onLoadError(result.getMessage());
                                }
                            }
                        });
    }

    void verifyPoints(List<Pair<Integer, Integer>> points) {
        RequestBuilder.get().setUrl("https://api.example/captcha/click-check.html")
                .addParam("refer", "sdk")
                .addParam("captchaId", captchaId)
                .addParam("v", encodePoints(points))
                .sendAs(JsonResponseHandler.class,
                        new ResultCallback<JsonResponseHandler>() {
                            @Override
                            public void onResult(Result<JsonResponseHandler> result) {
                                if (result.getCode() == 100) {
                                    JSONObject json = result.getData().getJson();
                                    // The token, the stored captcha id and type "0" form the
                                    // params for onVerified. These are the same keys the slide
                                    // check uses.
                                    listener.onVerified(new ParamsBuilder()
                                            .with("v_token", json.optString("token"))
                                            .with("captcha_id", captchaId)
                                            .with("type", "0"));
                                } else {
                                    listener.onVerifyError(result.getMessage());
                                }
                            }
                        });
    }

    public interface ClickVerifyCallback {
        void onVerified(ParamsBuilder params);

        void onVerifyError(String msg);

        void onLoadError(String msg);

        void onCaptchaLoaded(Bitmap image, String prompt);
    }
}
