package cn.m4399.operate.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.VIVOManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.ConsentLauncher;
import cn.m4399.operate.OperateBootstrap;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabTest;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsActivity;
import local.server.AntiEndpoints;
import local.server.CarrierEndpoints;
import local.server.FabEndpoints;
import local.server.LocalServer;
import local.server.LoginEndpoints;
import local.server.OperateEndpoints;

/** The SDK started over the game's activity against the local server, and UI helpers. */
public final class LoginKit {
    public static LocalServer server;
    /** Times the game's listener was told of a state change. */
    public static int heard;
    private static int mark;
    /** The game's activity, and the SDK pages open over it (the game's activity is paused while one shows, stopped under an opaque one). */
    private static ActivityController<AppActivity> game;
    private static boolean gameStopped;
    private static final List<ActivityController<? extends AbsActivity>> pages = new ArrayList<>();

    public static AppActivity startSdk() throws Exception {
        server = LocalServer.start();
        OperateEndpoints.install(server);
        AntiEndpoints.install(server);
        LoginEndpoints.install(server);
        FabEndpoints.install(server);
        CarrierEndpoints.install(server);
        // An adult with a real name: the login goes on without the anti-addiction forms.
        server.handle("apps.sdk.example", "/online/heartbeat", r -> "{\"code\":100,\"message\":\"success\","
                + "\"result\":{\"token\":\"hb\",\"interval\":60,\"verify_status\":1,\"idcard_status\":1}}");
        heard = 0;
        mark = server.received().size();
        // A user an earlier test of this process logged in is forgotten, as a new process would.
        AccountHelper.logout();
        pages.clear();
        gameStopped = false;
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // The game's own start (VIVOManager.initSdk) ends first, so its late answer cannot reload
        // the config under a test or tell the game's listener once more.
        await(SdkInitializer::isInited);
        ConsentLauncher.start(game.get(), new OperateConfig.OperateConfigBuilder(game.get()).setGameKey("login-test")
                .setOrientation(0).build(), () -> heard++);
        await(SdkInitializer::isInited);
        return game.get();
    }

    /**
     * At a test's end, while its windows live: the user logs out and the ball goes with its tips,
     * so that the next test's start (a new environment) touches no window of this one.
     */
    public static void logout() {
        OperateBootstrap.refreshAccount();
        FabTest.run(Duration.ofSeconds(1));
    }

    /** Runs the main looper (where replies arrive) until done, for at most 10 s; task by task, not by idle(), as the ball re-posts itself. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run();
            Thread.sleep(20);
        }
        run();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The tasks due on the main looper; a page that finished in one is gone before the next (a later reply finds the game on top), as on a device. */
    private static void run() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 50 && !looper.isIdle(); i++) {
            looper.runOneTask();
            closeFinishedPages();
        }
        closeFinishedPages();
    }

    /** As on a device: a page that finished goes away and the game's activity comes back when none is left. */
    public static void closeFinishedPages() {
        for (Iterator<ActivityController<? extends AbsActivity>> it = pages.iterator(); it.hasNext(); ) {
            ActivityController<? extends AbsActivity> page = it.next();
            if (page.get().isFinishing()) {
                it.remove();
                page.pause();
                if (pages.isEmpty() && game != null) {
                    if (gameStopped) game.restart();
                    gameStopped = false;
                    game.resume();
                }
                page.stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text, view);
        view.performClick();
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The next SDK page started, built up to resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends AbsActivity> T awaitPage(String fragment) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> {
            // Kept once found: await asks again after the loop, and a started intent is taken only once.
            for (Intent next; started[0] == null
                    && (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (fragment.equals(next.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"))) started[0] = next;
            }
            return started[0] != null;
        });
        if (pages.isEmpty() && game != null) game.pause();
        pages.add(Robolectric.buildActivity(ReflectionHelpers.loadClass(LoginKit.class.getClassLoader(),
                started[0].getComponent().getClassName()).asSubclass(AbsActivity.class), started[0]).setup());
        T page = (T) pages.get(pages.size() - 1).get();
        TypedArray theme = page.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        if (pages.size() == 1 && game != null && !theme.getBoolean(0, false)) {
            game.stop();
            gameStopped = true;
        }
        theme.recycle();
        return page;
    }

    /** The user logs in on the web login page that the login opened. */
    public static void loginOnWebPage(String name) throws Exception {
        OperateActivity page = awaitPage(LoginWebFragment.class.getName());
        LoginWebFragment web = (LoginWebFragment) page.getSupportFragmentManager().getFragments().get(0);
        web.createPlugins()[0].intercept(null, webLogin(name));
    }

    /** The game's login (VIVOManager.login): the agreement agreed, the user logs in on the web page. */
    public static UserModel login(String name) throws Exception {
        int before = heard;
        VIVOManager.login();
        click(awaitDialog(AgreementDialog.class), "Agree");
        loginOnWebPage(name);
        // Until the game hears of the login: the login flow has ended.
        await(() -> heard > before && pages.isEmpty());
        return SdkProvider.getInstance().getUser();
    }

    /** What the web login page does when the user types a name: the address it goes on to. */
    public static String webLogin(String name) throws Exception {
        try (InputStream in = new URL("https://m.api.example/openapiv2/oauth-web-login.html?username=" + name
                + "&password=pw").openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return page.substring(page.indexOf("url=") + 4, page.indexOf("\"></head>"));
        }
    }

    public static boolean received(String path) {
        return count(path) > 0;
    }

    public static int count(String path) {
        int n = 0;
        for (LocalServer.Request request : server.received().subList(mark, server.received().size())) {
            if (request.path.endsWith(path)) n++;
        }
        return n;
    }

    /** The game box app is on the phone. */
    public static void installGameBox() {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0";
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
    }

    /** The game box's answer to its OAuth request: the user's uid and refresh token. */
    public static void gameBoxAnswers(String uid, String name) throws InterruptedException {
        Activity page = awaitPage(GameBoxFragment.class.getName());
        Intent asked = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("uid", uid)
                .putExtra("refresh_token", "rt." + uid + "." + name).putExtra("account_type", "4399").putExtra("udid", "box-udid"));
    }
}
