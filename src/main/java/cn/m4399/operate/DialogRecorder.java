package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Bitmap;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the popups shown after a login, in turn: the coupon popups first, then the queued image
 * popups (ShapedImageDialog reads the queue head and its cached image). reset starts a new turn;
 * proceed and showNext hand the screen on once the coupon popups are done.
 */
public class DialogRecorder {
    public static final List<Entry> queue = new ArrayList<>();
    public static final Map<String, Bitmap> imageCache = new HashMap<>();

    public static class Entry {
        public String imagePath;
        public JSONObject action;
        public String id;
    }

    public static void reset() {
        queue.clear();
    }

    /**
     * The coupon popups have nothing to show: go on with the next popups.
     */
    public static void proceed(Activity activity) {
        showNext(activity);
    }

    /**
     * The coupon popups are done; the queued image popups may show over the activity.
     */
    public static void showNext(Activity activity) {
        PayManager.LOG.debug("popups after coupons: {0} queued over {1}", queue.size(), activity);
        if (!queue.isEmpty() && Checks.isActivityAlive(activity)) {
            new ShapedImageDialog(activity, "about:blank", 0, new AbsDialog.Builder()
                    .setMessage(ResUtils.getLayoutId("m4399_ope_special_shaped_dialog"))).show();
        }
    }
}
