/*
 * Starts an HtmlFragment page from a plain activity through its builder, then builds the host
 * OperateActivity from the recorded intent, because Robolectric records started activities but
 * does not launch them. It then checks that the nav title and loaded URL come from the builder. It
 * also checks that a web error swaps the WebView for the error view and that a click on the error
 * view swaps it back. Finally it checks that the nav back button finishes the host.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class HtmlFragmentTest {

    @Test
    public void activityHostsThePageWithNavBarAndErrorView() {
        new Support.Options(RuntimeEnvironment.getApplication());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Title and URL set here must arrive in the host through the started intent.
        HtmlFragment.builder().setTitle("Help").setUrl("https://page.example/help").start(game, OperateActivity.class);

        Intent started = Shadows.shadowOf(game).getNextStartedActivity();
        // Building the host from the captured intent is what runs the fragment with the builder's
        // values.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        HtmlFragment page = (HtmlFragment) host.getSupportFragmentManager()
                .findFragmentById(ResUtils.getIdRes("m4399_ope_fragment_container"));
        TextView title = host.findViewById(ResUtils.getIdRes("m4399_nav_title"));
        assertEquals("Help", title.getText().toString());
        WebView web = host.findViewById(ResUtils.getIdRes("m4399_native_webview"));
        assertEquals("https://page.example/help", Shadows.shadowOf(web).getLastLoadedUrl());

        // Simulates a failed load: the error view shows and the WebView is hidden.
        page.onWebError("https://page.example/help", "offline");
        View error = host.findViewById(ResUtils.getIdRes("m4399_webview_error_view_container"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());
        // Clicking the error view brings the WebView back.
        error.performClick();
        assertEquals(View.VISIBLE, page.webView.getVisibility());

        // Back in the nav bar finishes the host activity.
        host.findViewById(ResUtils.getIdRes("m4399_nav_back")).performClick();
        assertTrue(host.isFinishing());
    }
}
