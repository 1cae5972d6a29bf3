/*
 * Exposes a single process-wide entry point that owns the SDK's device, account, config and
 * session helpers, and forwards most calls to them. `initSdk` drives startup. It first records the
 * activity and initialises device info, game info and the session. It then starts the config fetch
 * and, on success, sets up anti-addiction, the download URL, the foreground check interval and the
 * server check scheduler. In cloud mode that setup is skipped.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.RechargeCallback;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.SessionHolder;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.account.LoginResult;
import cn.m4399.operate.anti.AntiAddictionManager;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.dll.DllLoader;
import cn.m4399.operate.extension.fab.CouponStateManager;
import cn.m4399.operate.extension.fab.FabManager;
import cn.m4399.operate.flavor.pad.PadCheckLauncher;
import cn.m4399.operate.main.comment.CommentManager;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.util.AppUtils;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.storage.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.Observer;

/**
 * Built eagerly as a static singleton with a private constructor; every caller shares the same
 * managers and state.
 */
public class SdkProvider implements Support.StringProvider, SessionHolder {
    /**
     * Removing the prefix from the literal yields "operate".
     */
    public static final String moduleName = "cn.m4399.operate".replace("cn.m4399.", "");
    static final Logger2 log = LoggerFactory.getLogger("Provider");
    /**
     * Created during class initialisation, so the `DeviceProvider` and `ConfigInitializer` fields
     * exist before any call.
     */
    private static final SdkProvider instance = new SdkProvider();

    /**
     * Null until `initSdk` completes a non-cloud init; `needsServerCheck` treats null as due.
     */
    private TaskScheduler serverState;
    private WeakReference<Activity> activityRef;

    private RechargeCallback sdkConfig;
    private ResultCallback<Void> loginCallback;
    public ResultCallback<Void> callback;
    private final ConfigInitializer initializer = new ConfigInitializer();
    final DeviceProvider device = new DeviceProvider();
    private final UserManager account = new UserManager();
    private final FabManager fabController = new FabManager(account);
    private final CouponStateManager couponManager = new CouponStateManager();
    private final AntiAddictionManager antiAddiction = new AntiAddictionManager();
    private GameInfo gameInfo = null;
    private final SessionManager sessionManager = new SessionManager();

    /**
     * Defaults to agreed; it is separate from the "key_need_agree" preference read by `needAgree`.
     */
    public SwitchState agreement = new SwitchState();
    public CommentManager comment = new CommentManager();
    public CloudGameCouponViewProvider coupon = new CloudGameCouponViewProvider();

    public static class SwitchState {
        private boolean value = true;
        public void setAgreed(boolean value) {
            this.value = value;
        }
        public boolean isAgreed() {
            return value;
        }
    }

    private SdkProvider() {
    }

    public static String getSdkVersion() {
        // The "-SNAPSHOT" replacement leaves this literal unchanged, so the result is the literal
        // followed by ".616".
        return "3.15.1".replace("-SNAPSHOT", "") + ".616";
    }

    public static SdkProvider getInstance() {
        return instance;
    }

    public ResultCallback<Void> getLoginCallback() {
        return loginCallback;
    }

    public RechargeCallback getSdkConfig() {
        return sdkConfig;
    }

    public boolean needsServerCheck() {
        // True before the first successful non-cloud init and whenever the scheduler reports
        // expiry.
        return serverState == null || serverState.isExpired();
    }

    public boolean isAppContextReady() {
        return Support.getContext() != null;
    }

    public boolean isUserValid() {
        // Checks the stored user directly, unlike `getUser`, which substitutes an empty model.
        UserModel user = account.user;
        return user != null && user.isValid();
    }

    /**
     * Defaults to true, so until the preference is stored as false, device info is not loaded and
     * gated device fields are left out.
     */
    public boolean needAgree() {
        return PrefUtil.getBoolean("key_need_agree", true);
    }

    /**
     * Loads the device info skipped by `DeviceProvider.init` before agreement, then passes the
     * recorded activity to the DLL loader.
     */
    public void releaseResources() {
        device.systemInfo.load();
        DllLoader.initDll(activityRef.get());
    }

    public void refreshUser() {
        account.logout();
    }

    public TaskScheduler getServerState() {
        return serverState;
    }

    public String getUdid() {
        return device.getUdidValue();
    }

    public String getSessionId() {
        return sessionManager.getSessionId();
    }

    @Override
    public SessionManager getSession() {
        return sessionManager;
    }

    public UserModel getUser() {
        UserModel model = account.user;
        // Never returns null: a missing user becomes a new empty `UserModel`, so callers can read
        // fields without null checks.
        return model == null ? new UserModel() : model;
    }

    /**
     * Supplies the locally generated udid as this object's string value.
     */
    @Override
    public String get() {
        return device.getUdid();
    }

    public ParamMap<String, String> getDeviceParamsForUid(String uid) {
        return device.getDeviceParamsForUid(uid);
    }

    public String getCanalId() {
        return device.getCanalId();
    }

    /**
     * Null until the first config fetch succeeds.
     */
    public AppConfig2 getConfig() {
        return initializer.config;
    }

    public void setUser(UserModel user) {
        account.setUser(user);
    }

    public void refreshWithToken(final String appKey, final String appId,
                                 final String token,
                                 final ResultCallback<LoginResult> callback) {
        account.refreshWithToken(appKey, appId, token, callback);
    }

    public void checkLogin(final Activity activity,
                           final ResultCallback<UserModel> callback) {
        account.checkLogin(activity, callback);
    }

    public void saveUser(UserModel user) {
        account.saveUser(user);
    }

    public void refreshUser(final ResultCallback<UserModel> callback) {
        account.refreshUser(callback);
    }

    public void addObserver(Observer observer) {
        account.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        account.deleteObserver(observer);
    }

    // Device
    public ParamMap<String, String> getDeviceParams() {
        return device.getDeviceMap();
    }

    public void saveUdid(String udid) {
        device.saveUdid(udid);
    }

    public String getEncryptedDeviceId() {
        return device.getEncryptedDeviceId();
    }

    public String getDeviceIdentifier() {
        return device.getDeviceIdentifier();
    }

    public String getDeviceModel() {
        return device.getDeviceModel();
    }

    /**
     * Reports only the host config's cloud flag; it reads the holder's config, which must be set.
     */
    public boolean isLoggedIn() {
        return SdkHolder.getInstance().getConfig().isForCloud();
    }

    /**
     * Null when no activity was recorded or the recorded one has been garbage collected.
     */
    public Activity getTopActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    @Override
    public String toString() {
        return "Device: \n" + getDeviceIdentifier() + "\n" + getUser().toString();
    }

    public AntiAddictionManager getAntiAddictionManager() {
        return antiAddiction;
    }

    public FabManager getFabController() {
        return fabController;
    }

    public CouponStateManager getCouponManager() {
        return couponManager;
    }

    // GameInfo
    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public void attachActivity(Context context) {
        // Only an Activity different from the recorded one replaces the reference; other contexts
        // are ignored.
        if (context instanceof Activity && (activityRef == null || context != activityRef.get())) {
            Activity activity = (Activity) context;
            activityRef = new WeakReference<Activity>(activity);
            // Display metrics are refreshed for each newly attached activity.
            ResUtils.initDisplayMetrics(activity);
        }
    }

    /**
     * Results reach `initCallback` on the main thread, because `ConfigInitializer` posts them
     * through a main-looper handler.
     */
    public void initSdk(Activity activity, final ResultCallback<Void> initCallback) {
        activityRef = new WeakReference<Activity>(activity);

        // Must precede `initializer.start`, because starting builds the conf-init request from
        // device info, including the game version set here.
        device.init();
        gameInfo = new GameInfo();
        sessionManager.init();

        // Each call creates a new init task, so steps cached by an earlier init are requested
        // again.
        initializer.start(activity, new ResultCallback<AppConfig2>() {
            @Override
            public void onResult(Result<AppConfig2> result) {
                // Failures reach this point only after a dialog button forwards them; they are
                // rewrapped as a `Void` result with the same code and message.
                if (!result.isSuccess()) {
                    // Pass the error code & message on
                    initCallback.onResult(new Result<Void>(result));
                    return;
                }

                // In cloud mode init finishes here, without anti-addiction, download URL
                // resolution or a server scheduler, so `needsServerCheck` stays true.
                if (isLoggedIn()) {
                    initCallback.onResult(Result.SUCCESS);
                    return;
                }

                antiAddiction.init();

                new GameBoxDownloader().resolveDownloadUrl();

                AppConfig2 config = result.getData();
                AppConfig2.ServerConfig serverConfig = config.serverConfig;
                AppUtils.setForegroundCheckInterval(serverConfig.foregroundCheckInterval);
                // Sets the scheduler that `needsServerCheck` consults from the server-supplied
                // interval.
                serverState = new TaskScheduler(serverConfig.scheduleInterval);

                // On this path `initCallback` is handed to `PadCheckLauncher` rather than called
                // here.
                PadCheckLauncher.startCheck(activity, initCallback);
            }
        });
    }
}
