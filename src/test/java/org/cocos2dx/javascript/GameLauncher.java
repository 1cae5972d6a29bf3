package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Lifecycle());
        Robolectric.buildActivity(AppActivity.class).setup();
        settle();
        show("start");
        for (String call : System.getProperty("launcher.calls", "").trim().split("\\s+")) {
            if (call.isEmpty()) continue;
            int dot = call.lastIndexOf('.');
            System.out.println("== script call " + call);
            Cocos2dxJavascriptJavaBridge.callStaticMethod(call.substring(0, dot), call.substring(dot + 1));
            settle();
            show(call);
        }
    }

    /** Idles the main looper until background work has had time to answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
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
