/*
 * Popup data for face verification, extended with a countdown text.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * What the face-verify popups show: the popup with its countdown text.
 */
public class FaceVerifyResult {
    public static class PopupInfo extends cn.m4399.operate.faceverify.PopupInfo {
        public final Countdown countdown = new Countdown();

        @Override
        public void parseJson(JSONObject json) {
            super.parseJson(json);
            JSONObject c = json.optJSONObject("countdown");
            // A missing countdown object gives an empty text rather than null.
            countdown.text = c == null ? "" : c.optString("text");
        }
    }

    public static class Countdown {
        public String text;
    }
}
