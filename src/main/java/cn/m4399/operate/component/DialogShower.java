package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResultCallback;

/**
 * Opens a label's link (from an AlignTextView) over the activity: an http(s) link as a
 * full-screen web page; other links open nothing.
 */
public class DialogShower {

    public static void show(Activity activity, ResultCallback<String> labelClick, String link) {
        if (Checks.isActivityAlive(activity) && link != null && link.matches("(?i)^https?://.+")) {
            HtmlFragment.builder().setUrl(link).start(activity, OperateActivity.class);
        }
    }
}
