package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * A slider captcha: the background with a hole, and the piece (a strip as high as the background).
 */
public class CaptchaData implements ResponseParser {
    Bitmap background;
    Bitmap piece;
    String captchaId;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return httpCode == 200 && json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        captchaId = json.optString("captchaId");
        background = decode(json.optString("img"));
        piece = decode(json.optString("block"));
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
