/*
 * Holds what a face-verification status popup shows: a status code, a title and text, a help link
 * and four PopupAction slots. The two-argument constructor seeds the status, the title and a
 * default first button from a FaceVerifyStatus code. parseJson then lays the server's popup JSON
 * over them. FaceVerifyDialog reads the fields to pick the icon, the button labels and which
 * header views to show. The action and link objects are created with the instance, so they are
 * never null, though their fields can be.
 */
package cn.m4399.operate.faceverify;

import android.text.TextUtils;

import cn.m4399.operate.util.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyData {
    /**
     * 4 is no FaceVerifyStatus code, so a data object built with the no-argument constructor and
     * no recognised icon keeps a status that gets no icon.
     */
    public int status = 4;
    public String title;
    public String content;
    public boolean onlyFirst;
    public PopupAction closeButton = new PopupAction();
    public PopupAction changeAccountButton = new PopupAction();
    public FaceVerifyLink link = new FaceVerifyLink();
    public PopupAction firstButton = new PopupAction();
    public PopupAction secondButton = new PopupAction();

    /**
     * With the maintain code (0), the first button gets the m4399_ope_quit_game label and the func
     * exit_game. Every other code gets the success action label and fv_exit_popup. A later
     * parseJson with a non-null first entry in buttons overwrites both.
     */
    public FaceVerifyData(int status, String title) {
        this.status = status;
        this.title = title;
        firstButton.name = ResUtils.getString(
                ResUtils.getStringId(
                        status == FaceVerifyRequester.FaceVerifyStatus.maintain.getCode()
                                ? "m4399_ope_quit_game"
                                : "m4399_ope_fv_status_success_action"));
        firstButton.func = status == FaceVerifyRequester.FaceVerifyStatus.maintain.getCode()
                ? "exit_game"
                : "fv_exit_popup";
    }

    public FaceVerifyData() {
    }

    public static class FaceVerifyLink {
        public String name;
        public String url;
        public int forumsId;
        public int tid;

        /**
         * A null json leaves all four fields as they were; a missing key gives an empty name or
         * url and 0 for the ids.
         */
        private void parseJson(final JSONObject json) {
            if (json == null) return;

            url = json.optString("url");
            name = json.optString("name");
            forumsId = json.optInt("forums_id");
            tid = json.optInt("tid", 0);
        }
    }

    /**
     * Title and content are replaced even when their keys are absent, so the constructor's status
     * message gives way to an empty title. A missing sub-object leaves its action or link
     * untouched.
     */
    public void parseJson(final JSONObject json) {
        if (json == null) return;
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        JSONObject change = json.optJSONObject("btn_change_account");
        changeAccountButton.parseJson(change);
        JSONObject doubt = json.optJSONObject("link");
        link.parseJson(doubt);
        JSONObject close = json.optJSONObject("close_button");
        closeButton.parseJson(close);
        final JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            if (array.length() > 0) {
                firstButton.parseJson(array.optJSONObject(0));
            }
            if (array.length() > 1) {
                secondButton.parseJson(array.optJSONObject(1));
            }
        }
        // The icon is read last. An unrecognised value returns before status is set, and an empty
        // one skips the switch, so in both cases the earlier status remains. For example,
        // face_detect sets status to limit's code 3.
        final String type = json.optString("icon");
        if (!TextUtils.isEmpty(type)) {
            FaceVerifyRequester.FaceVerifyStatus face;
            switch (type) {
                case "face_detect":
                    face = FaceVerifyRequester.FaceVerifyStatus.limit;
                    break;
                case "face_detect_fail":
                    face = FaceVerifyRequester.FaceVerifyStatus.fail;
                    break;
                case "face_detect_success":
                    face = FaceVerifyRequester.FaceVerifyStatus.success;
                    break;
                case "face_detect_maintain":
                    face = FaceVerifyRequester.FaceVerifyStatus.maintain;
                    break;
                default:
                    return;
            }
            status = face.getCode();
        }
    }
}
