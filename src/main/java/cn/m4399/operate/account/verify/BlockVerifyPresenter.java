/*
 * Talks to the captcha service for the slide captcha. loadCaptcha fetches and keeps a CaptchaData,
 * and verifyPosition sends that captcha's id together with the encrypted drag offset. Every
 * response is reported through BlockVerifyCallback, and verifyPosition depends on an earlier
 * successful load for its captcha id.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import cn.m4399.operate.support.network.RequestBuilder;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class BlockVerifyPresenter {
    private CaptchaData captcha;
    private final BlockVerifyCallback listener;

    BlockVerifyPresenter(BlockVerifyCallback listener) {
        this.listener = listener;
    }

    /**
     * Hashes a fixed string with MD5 to get a 16-byte AES key, encrypts with AES/CBC/PKCS5Padding,
     * then Base64-encodes the result. If any step throws, the trace is printed and the plain bytes
     * of origin are encoded instead. Example: the 9-byte text {"x":120} pads to one 16-byte block,
     * which gives 24 Base64 characters plus the newline that Base64.DEFAULT appends.
     */
    private String encrypt(String origin) {
        byte[] array = origin.getBytes();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update("YOUR_AES_KEY".getBytes("utf-8"));
            byte[] key = md5.digest();
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            // AES-CBC requires the IV to be exactly 16 bytes.
            IvParameterSpec iv = new IvParameterSpec("79c83220d9974edf".getBytes());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
            array = cipher.doFinal(origin.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(array, Base64.DEFAULT);
    }

    void verifyPosition(int x) {
        String verifyRequest = encrypt(String.format(Locale.getDefault(), "{\"x\":%d}", x));
        // Base64.DEFAULT wraps long output and ends it with a newline. Stripping every newline
        // keeps the value on one line as a request parameter.
        verifyRequest = verifyRequest.replace("\n", "");

        RequestBuilder.get().setUrl("https://api.example/captcha/jigsaw-check.html")
                .addParam("refer", "sdk")
                .addParam("captchaId", captcha.captchaId)
                .addParam("v", verifyRequest)
                .sendAs(JsonResponseHandler.class,
                        new ResultCallback<JsonResponseHandler>() {
                            @Override
                            public void onResult(Result<JsonResponseHandler> result) {
                                // This service reports success with code 100. The returned token,
                                // the stored captcha id and a fixed type "0" become the params
                                // passed to onVerified.
                                if (result.getCode() == 100) {
                                    JSONObject json = result.getData().getJson();
                                    listener.onVerified(new ParamsBuilder()
                                            .with("v_token", json.optString("token"))
                                            .with("captcha_id", captcha.captchaId)
                                            .with("type", "0"));
                                } else {
                                    listener.onVerifyError(result.getMessage());
                                }
                            }
                        });
    }

    void loadCaptcha(String url) {
        RequestBuilder.get().setUrl(url)
                .sendAs(CaptchaData.class,
                        new ResultCallback<CaptchaData>() {
                            @Override
                            public void onResult(Result<CaptchaData> result) {
                                if (result.isSuccess()) {
                                    // Kept so verifyPosition can send its id. Each successful load
                                    // replaces it.
                                    captcha = result.getData();
                                    listener.onCaptchaLoaded(captcha);
                                } else {
                                    listener.onLoadError(result.getMessage());
                                }
                            }
                        });
    }

    /**
     * Implemented by BlockVerifyFragment. Each method is called from one of the response callbacks
     * above.
     */
    public interface BlockVerifyCallback {
        void onVerified(ParamsBuilder params);

        void onVerifyError(String msg);

        void onLoadError(String msg);

        void onCaptchaLoaded(CaptchaData captchaData);
    }
}
