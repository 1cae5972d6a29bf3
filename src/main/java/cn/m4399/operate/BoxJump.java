package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A jump into the game box app: a box activity page or the post of coupons. Without the box app
 * the page opens in the browser, or the box download is offered.
 */
public class BoxJump {
    private final JSONObject extra = new JSONObject();
    private String url;

    public BoxJump setActivity(int classId, String url) {
        this.url = url;
        return put("activity_id", classId);
    }

    public BoxJump setCouponIds(String ids) {
        return put("coupon_ids", ids);
    }

    public BoxJump setSource(JumpSource source) {
        return put("source", source.toString());
    }

    private BoxJump put(String key, Object value) {
        try {
            extra.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void start(Activity activity) {
        try {
            JSONObject info = new JSONObject()
                    .put("action_type", "box")
                    .put("action_args", new JSONObject().put("action", Intent.ACTION_VIEW).put("extra", extra))
                    .put("fallback_type", url == null ? "download" : "outer_link")
                    .put("fallback_args", new JSONObject().put("url", url));
            ActionHandler.ActionInfo action = new ActionHandler.ActionInfo();
            action.parse(info);
            ActionHandler.launch(activity, action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
