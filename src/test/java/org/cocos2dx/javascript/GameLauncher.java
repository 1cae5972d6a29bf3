package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import local.server.AdEndpoints;
import local.server.AntiEndpoints;
import local.server.CarrierEndpoints;
import local.server.FabEndpoints;
import local.server.GameBoxEndpoints;
import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.MiscEndpoints;
import local.server.OperateEndpoints;
import local.server.PadEndpoints;
import local.server.RechargeEndpoints;
import local.server.ShareEndpoints;
import local.server.VideoEndpoints;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.extension.fab.FabTest;

/**
 * Starts the game under Robolectric, its Android host. Not a test: it asserts nothing. It brings
 * AppActivity up to resumed, then runs the script calls named on the command line
 * (class.method, as the script side calls the game), printing the log, the scripts handed to the
 * script side, the activities and dialogs showing and each window's view tree, and saving a PNG of
 * each window under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    private static int screen;
    private static View focused;

    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox: the calls travel as a property.
        System.setProperty("launcher.calls", String.join(" ", args));
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = new JUnitCore().run(GameLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        LocalServer server = LocalServer.start();
        AdEndpoints.install(server);
        OperateEndpoints.install(server);
        LoginEndpoints.install(server);
        AntiEndpoints.install(server);
        RechargeEndpoints.install(server);
        FabEndpoints.install(server);
        CarrierEndpoints.install(server);
        VideoEndpoints.install(server);
        MiscEndpoints.install(server);
        GameBoxEndpoints.install(server);
        PadEndpoints.install(server);
        ShareEndpoints.install(server);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Lifecycle());
        // The device's storage: the free space of the disk the launcher runs on.
        long blocks = Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", (int) blocks, (int) blocks, (int) blocks);
        Robolectric.buildActivity(AppActivity.class).setup();
        settle();
        show("start");
        for (String call : System.getProperty("launcher.calls", "").trim().split("\\s+")) {
            if (call.isEmpty()) continue;
            int dot = call.lastIndexOf('.');
            if (call.startsWith("tap:")) {
                System.out.println("== user taps " + call.substring(4));
                tap(call.substring(4).replace('_', ' '));
            } else if (call.startsWith("webtap:")) {
                System.out.println("== user taps " + call.substring(7) + " on the web page");
                webTap(call.substring(7).replace('_', ' '));
            } else if (call.startsWith("wait:")) {
                System.out.println("== user waits " + call.substring(5) + " s");
                FabTest.run(Duration.ofSeconds(Long.parseLong(call.substring(5))));
            } else if (call.startsWith("weblogin:")) {
                System.out.println("== user logs in on the web page as " + call.substring(9));
                webLogin(call.substring(9));
            } else {
                System.out.println("== script call " + call);
                Cocos2dxJavascriptJavaBridge.callStaticMethod(call.substring(0, dot), call.substring(dot + 1));
            }
            settle();
            show(call);
        }
    }

    /**
     * Idles the main looper until background work has had time to answer, bringing up each of the
     * program's activities that was started meanwhile, as the system would.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            // The clock moves as on a device: the ball's scroller re-posts itself until its time is up.
            FabTest.run(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) continue;
            System.out.println("activity started: " + started);
            if (started.getComponent() != null) {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            }
        }
        // The newest window takes the focus, as the system gives it.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View top = names.length == 0 ? null : WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
        if (top != null && top != focused) {
            focused = top;
            top.dispatchWindowFocusChanged(true);
            FabTest.run(Duration.ZERO);
        }
    }

    /** The user taps the text (a "_" is a space) in the topmost window showing it. */
    private static void tap(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View found = find(windows.getRootView(names[i]), text);
            if (found != null && found.getParent() instanceof AdapterView) {
                // An item of a list: the list hears the tap on its item.
                AdapterView<?> list = (AdapterView<?>) found.getParent();
                list.performItemClick(found, list.getPositionForView(found), list.getItemIdAtPosition(list.getPositionForView(found)));
                return;
            } else if (found != null) {
                found.performClick();
                return;
            }
        }
        System.out.println("nothing shows " + text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The user types a name and a password into the form of the login page that the topmost web
     * view shows and sends it; the page that answers goes on (meta refresh) to its next address,
     * which the web view's client is offered as a browser would.
     */
    private static void webLogin(String name) throws IOException {
        WebView web = topWebView();
        if (web == null) {
            System.out.println("no web page shows");
            return;
        }
        URL page = new URL(Shadows.shadowOf(web).getLastLoadedUrl());
        String form = read(page);
        String action = form.replaceAll("(?s).*<form action=\"([^\"]*)\".*", "$1");
        String answer = read(new URL(page, action + "?username=" + name + "&password=pw"));
        String next = answer.replaceAll("(?s).*url=([^\"]*)\".*", "$1");
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
    }

    /**
     * The user taps a button of the page that the topmost web view shows: the page is read and the
     * button's call to the page's bridge (onclick="NAME.METHOD(this.value)") is made with its value,
     * as the page's script would.
     */
    private static void webTap(String text) throws Exception {
        WebView web = topWebView();
        String page = web == null ? "" : read(new URL(Shadows.shadowOf(web).getLastLoadedUrl()));
        Matcher button = Pattern.compile("<button value='([^']*)' onclick=\"(\\w+)\\.(\\w+)\\(this.value\\)\">"
                + Pattern.quote(text) + "</button>").matcher(page);
        if (!button.find()) {
            System.out.println("no web page shows " + text);
            return;
        }
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface(button.group(2));
        Method method = bridge.getClass().getMethod(button.group(3), String.class);
        method.setAccessible(true);
        method.invoke(bridge, button.group(1).replace("&#39;", "'"));
    }

    private static WebView topWebView() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        WebView web = null;
        for (int i = names.length - 1; i >= 0 && web == null; i--) {
            web = webView(windows.getRootView(names[i]));
        }
        return web;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void show(String step) throws IOException {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog showing: " + dialog.getClass().getName());
            }
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            System.out.println("window " + name);
            print(root, "  ");
            save(root, step);
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View root, String step) throws IOException {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screen, step.replaceAll("[^A-Za-z0-9_.]", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    private static class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { System.out.println("activity showing: " + a.getClass().getName()); }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
