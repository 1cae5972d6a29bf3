package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.GameBoxTest;
import cn.m4399.operate.extension.fab.FabTest;

/**
 * Starts the game under Robolectric, its Android host. Not a test: it asserts nothing. It brings
 * AppActivity up to resumed, then runs the script calls named on the command line
 * (class.method, as the script side calls the game), printing the log, the scripts handed to the
 * script side, the activities and dialogs showing and each window's view tree, and saving a PNG of
 * each window under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Recorder.class)
public class GameLauncher {
    private static int screen;
    private static View focused;
    private static int toasts;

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
        Device.prepare();
        Device.open(AppActivity.class, null);
        settle();
        show("start");
        for (String call : System.getProperty("launcher.calls", "").trim().split("\\s+")) {
            if (call.isEmpty()) continue;
            int dot = call.lastIndexOf('.');
            if (call.startsWith("tap:")) {
                System.out.println("== user taps " + call.substring(4));
                tap(call.substring(4).replace('_', ' '));
            } else if (call.equals("back")) {
                System.out.println("== user presses Back");
                back();
            } else if (call.startsWith("installbox:")) {
                System.out.println("== the game box " + call.substring(11) + " is installed");
                GameBoxTest.installBox(call.substring(11), "com.m4399.gamecenter.action.ROUTER");
            } else if (call.startsWith("wait:")) {
                System.out.println("== user waits " + call.substring(5) + " s");
                FabTest.run(Duration.ofSeconds(Integer.parseInt(call.substring(5))));
            } else if (call.startsWith("type:")) {
                String[] field = call.substring(5).split("=", 2);
                System.out.println("== user types " + field[1] + " into " + field[0]);
                type(field[0], field[1].replace('_', ' '));
            } else if (call.startsWith("webtap:")) {
                System.out.println("== user taps " + call.substring(7) + " on the web page");
                webTap(call.substring(7).replace('_', ' '));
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
     * program's activities that was started meanwhile and taking away each that finished, as the
     * system would: an opaque activity stops the one it covers, which starts again when uncovered.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            // The clock moves as on a device: the ball's scroller re-posts itself until its time is up.
            FabTest.run(Duration.ofMillis(50));
            Thread.sleep(50);
            Device.runServices();
            Device.closeFinished();
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) continue;
            System.out.println("activity started: " + started);
            Device.printExtras(started);
            if (Device.answers(started)) continue;
            if (started.getComponent() != null) {
                // The ball slides to its edge first (setup idles the looper, which its scroller would hold).
                FabTest.run(Duration.ofSeconds(2));
                Device.open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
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

    /** The user presses Back: the key goes to the topmost window that takes keys, as the system sends it. */
    private static void back() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
    }

    /** The user taps the text (a "_" is a space) in the topmost window showing it. */
    private static void tap(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View found = find(windows.getRootView(names[i]), text);
            if (found != null) {
                click(found);
                return;
            }
        }
        System.out.println("nothing shows " + text);
    }

    /**
     * The innermost view under the tap that takes clicks takes it, as a touch does; on a list's or
     * grid's item that no view of its own takes, the list clicks the item.
     */
    private static void click(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** The user types the text (a "_" is a space) into the field of that id (its entry name) in the topmost window showing it. */
    private static void type(String id, String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            View found = root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
            if (found instanceof TextView && found.isShown()) {
                ((TextView) found).setText(text);
                return;
            }
        }
        System.out.println("nothing shows " + id);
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
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog showing: " + dialog.getClass().getName());
            }
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) root.getLayoutParams();
            System.out.println("window " + name + " at " + at.x + "," + at.y);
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
        @Override public void onActivityResumed(Activity a) {
            System.out.println("activity showing: " + a.getClass().getName());
            // The device's running tasks: the game's own task, its top activity the one last resumed.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = a.getComponentName();
            Shadows.shadowOf(a.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { System.out.println("activity hidden: " + a.getClass().getName()); }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }
}
