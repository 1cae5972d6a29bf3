/*
 * Hosts the user-center web page in a full-width dialog and bridges it to native state. Account,
 * coupon, network, recharge and screen events are relayed into the page through invokeJs. An
 * embedded video with element id thread_video is kept muted, paused or playing according to
 * fullscreen state and network type. show() does its setup in a fixed order: page notifications,
 * observer, close receiver, network monitor, notch padding, rotation sensor, then the
 * recover-video receiver. dismiss() undoes those registrations. The JS interface's ready callback
 * sets videoReady, which together with the entry URL decides whether back goes to the page or
 * closes the dialog.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.MessageApi;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.SdkHolder;
import cn.m4399.operate.VideoHelper;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.extension.fab.BallStateStore;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.support.network.recovery.JsonResponseHandler;
import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer, SensorEventListener {
    /**
     * The game key is appended so each game's SDK uses its own action. The string is built when
     * the class initialises, so SdkHolder's config must be available by then.
     */
    public static final String RECOVER_VIDEO_ACTION = "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"
            + SdkHolder.getInstance().getConfig().getGameKey();
    private final boolean landscape;
    private final String extraParam;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * The sentinel -1 is not a valid rotation, so the first rotation-vector event always applies
     * padding.
     */
    private int rotation = -1;
    private RecoverVideoReceiver recoverVideoReceiver;
    private VideoHelper videoHelper;
    /**
     * This close receiver is created by WindowLayoutHelper in show() and released in dismiss(); it
     * is separate from recoverVideoReceiver.
     */
    private BroadcastReceiver recoverReceiver;
    /**
     * When false, show() and the ready callback send the page onShowVisible or onFirstOpenWindow.
     */
    private boolean firstOpen;
    /**
     * Volatile, so a value written on one thread is seen by isAtEntryPage() on another.
     */
    private volatile boolean videoReady;
    private boolean contentVisible = true;

    public void setVideoReady(boolean ready) {
        videoReady = ready;
    }

    public void setPreloading(boolean firstOpen) {
        this.firstOpen = firstOpen;
    }

    /**
     * False marks the page stale (another user, another target): it is hidden and not reused.
     */
    public void setContentVisible(boolean visible) {
        contentVisible = visible;
        if (webView != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Its page is loaded and still valid, so it can be shown again as it is.
     */
    public boolean isPreloaded() {
        return webView != null && contentVisible;
    }

    public void clearPage() {
        if (webView != null) {
            // Loading about:blank unloads the current page while keeping the WebView instance.
            webView.load("about:blank");
        }
    }

    private void unregisterRecoverReceiver(Activity activity) {
        if (recoverVideoReceiver != null) {
            activity.getApplication().unregisterReceiver(recoverVideoReceiver);
            recoverVideoReceiver = null;
        }
    }

    private void setVideoMuted(boolean isMuted) {
        // %b prints the boolean literally; for example, true gives
        // "{document.getElementById('thread_video').muted = true;}".
        evaluateJs(String.format("{document.getElementById('thread_video').muted = %b;}", isMuted));
    }

    private void evaluateJs(String script) {
        // evaluateJavascript exists from API 19. Older versions run the script by loading a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJs(script, null);
        } else {
            webView.load("javascript:" + script);
        }
    }

    private void checkMsgRedDot() {
        new MessageApi().requestLatest(new ResultCallback<JsonResponseHandler>() {
            @Override
            public void onResult(Result<JsonResponseHandler> result) {
                // A failed request leaves the page's red-dot state untouched.
                if (!result.isSuccess()) {
                    return;
                }
                String id = result.getData().getJson().optString("id");
                // optString returns "" when the JSON has no id. The page's red-dot callback fires
                // only when BallStateStore.isNewMsgFrom returns false for that id.
                if (!new BallStateStore().isNewMsgFrom(id)) {
                    webView.invokeJs("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    private void setupTouchListener() {
        // Both dimensions are read once, when the listener is installed.
        final int right = WindowLayoutHelper.getWindowDimension(getWindow(), "right");
        final int bottom = WindowLayoutHelper.getWindowDimension(getWindow(), "height");
        findViewById(ResUtils.getIdRes("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();

                    // Portrait example: view height 2000 and bottom 300 match y > 1700. Landscape
                    // example: width 2400 and right 2000 match x < 400. Only ACTION_DOWN is
                    // checked.
                    boolean touchFab = SdkHolder.getInstance().getConfig().isPortrait()
                            ? y > view.getHeight() - bottom
                            : x < view.getWidth() - right;
                    if (touchFab) {
                        SdkProvider.getInstance().getFabController().resetFabPosition();
                    }
                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls and
                // clicks normally.
                return false;
            }
        });
    }

    /**
     * Moves HTML5 fullscreen video into FullscreenVideo, then restores the inline video state when
     * fullscreen ends.
     */
    private class VideoWebChromeClient extends AlWebView.AlWebChromeClient {
        /**
         * One-shot flags: the red dot is checked once when loading first reaches 100, and the
         * placeholder parent is shown on the first progress callback.
         */
        private boolean redDotPending = true;
        private boolean firstLoad = true;

        public VideoWebChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            // When FullscreenVideo reports a result, the WebView is told its custom view was
            // hidden.
            FullscreenVideo.show(getOwnerActivity(), videoHelper, view, new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    callback.onCustomViewHidden();
                }
            });
            // In fullscreen the video is unmuted and played.
            setMutedJs(false);
            playVideoWeb();
        }

        @Override
        public void onHideCustomView() {
            FullscreenVideo.hide();
            syncVideoState();
            setMutedJs(true);
            // Back inline the video is muted. Mobile data pauses it, Wi-Fi plays it, and any other
            // network type leaves playback as it is.
            String network = DeviceUtils.getNetworkType();
            if (DeviceUtils.isMobileType(network)) {
                pauseVideoWeb();
            } else if (DeviceUtils.isWifiType(network)) {
                playVideoWeb();
            }
        }

        @Override
        public void onProgressChanged(WebView webView, int i) {
            // Progress runs 0 to 100, so i > 99 means the page has finished loading.
            if (i > 99 && redDotPending) {
                checkMsgRedDot();
                redDotPending = false;
            }
            if (firstLoad) {
                WindowLayoutHelper.setPlaceholderParentVisibility(UserCenterDialog.this, View.VISIBLE);
                firstLoad = false;
            }
        }

        private void pauseVideoWeb() {
            this.runJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}");
        }

        private void playVideoWeb() {
            this.runJs("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}");
        }

        private void setMutedJs(boolean muted) {
            this.runJs(String.format("{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.muted = %b;\n" +
                    "}\n", muted));
        }

        private void runJs(String js) {
            if (Build.VERSION.SDK_INT >= 19) {
                UserCenterDialog.this.webView.evaluateJs(js, null);
            } else {
                UserCenterDialog.this.webView.load("javascript:" + js);
            }
        }
    }

    /**
     * 当前界面是否是入口界面
     */
    public boolean isAtEntryPage() {
        // Returns false until the WebView exists.
        if (webView == null) {
            return false;
        }
        String url = NetworkClient.getHttpStack().resolveUrl(pageUrl);
        String prevUrl = webView.getEntryUrl();
        Support.log.debug("******: bkUrl: {0}, prevUrl: {1}", url, prevUrl);
        // Both conditions must hold: the WebView's entry URL equals the resolved pageUrl, and the
        // JS interface has reported ready.
        return prevUrl.equals(url) && videoReady;
    }

    public UserCenterDialog(Activity activity, String url, String extraParam, boolean firstOpen, boolean landscape) {
        super(activity, url, 2, new AbsDialog.Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_uc_dialog"))
                .width(WindowManager.LayoutParams.MATCH_PARENT)
                .animation(ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .theme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        setOwnerActivity(activity);
        this.extraParam = extraParam;
        this.firstOpen = firstOpen;
        this.landscape = landscape;
    }

    @Override
    protected void initData() {
        super.initData();
        // VideoHelper is created here, so onStart() depends on initData() having run first.
        videoHelper = new VideoHelper(getOwnerActivity().getApplication(), webView);
        webView.makeTransparent();
        // Inside the ready callback, isAtEntryPage() is checked before setVideoReady(true). On the
        // first ready report it is therefore false, so when firstOpen is false the page gets
        // onFirstOpenWindow.
        webView.addJavascriptInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, extraParam, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!firstOpen && !isAtEntryPage()) {
                    webView.invokeJs("opeApi.onFirstOpenWindow");
                }
                setVideoReady(true);
            }
        }), "opeNativeApi");
        webView.setWebChromeClient(new VideoWebChromeClient(webView));
        // Allows the page video to start without a user gesture.
        webView.allowMediaWithoutGesture();

        setupTouchListener();
    }

    @Override
    public void onLoadError(String url, String errorTip) {
        // In the error state the error container replaces the WebView and the placeholder is
        // hidden. videoReady is cleared, so isAtEntryPage() is false and back now cancels the
        // dialog.
        super.onLoadError(url, errorTip);
        final View container = findViewById(ResUtils.getIdRes("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        WindowLayoutHelper.sendViceClose(getOwnerActivity());
        WindowLayoutHelper.setPlaceholderParentVisibility(this, View.GONE);
        setVideoReady(false);

        errorView.findViewById(ResUtils.getIdRes("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While offline the retry tap does nothing, so the error view stays on
                        // screen.
                        if (!Checks.isNetworkAvailable()) {
                            return;
                        }
                        WindowLayoutHelper.setPlaceholderParentVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);
                        // The history is cleared so back navigation does not return to the failed
                        // load.
                        webView.loadAndClearHistory(pageUrl);
                    }
                });
    }

    @Override
    public void onDetachedFromWindow() {
        // 有意留空，不调用父类实现
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Same rotation-change filter as IndexDialog: padding is reapplied only when the
            // display rotation differs from the cached one.
            int r = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (rotation != r) {
                rotation = r;
            } else {
                return;
            }
            WindowLayoutHelper.setupNotchPadding(getWindow(), r);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // not care
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The hardware-acceleration flag is set on the window itself, after super.onCreate has
        // created it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WindowLayoutHelper.setupSystemBars(window);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop(), which undoes these steps in reverse: unregister, stop, then pause
        // the WebView.
        videoHelper.start();
        videoHelper.register(getOwnerActivity());
        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoHelper.unregister(getOwnerActivity());
        videoHelper.stop();
        webView.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        // Runs on every focus change, gained or lost. Example: status "42-a,42-b" for uid 42
        // becomes "a,b". replaceAll treats uid + "-" as a regular expression.
        String prevClientId = SdkProvider.getInstance().getGameInfo().getCouponRenderStatus().toString();
        String user = SdkProvider.getInstance().getUser().uid;
        String filteredClientId = prevClientId.replaceAll(user + "-", "");
        if (webView != null) {
            webView.invokeJs("opeApi.couponRenderStatus", filteredClientId);
        }
        // The coupon flag is consumed: it is cleared after notifying, so the page gets
        // onCouponReceive once per coupon whether focus or show() sees it first.
        if (CouponManager.getInstance().isCouponReady()) {
            webView.invokeJs("opeApi.onCouponReceive");
            CouponManager.getInstance().setCouponReady(false);
        }
        super.onWindowFocusChanged(focus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // At the entry page the page handles back itself; anywhere else the dialog is cancelled.
        // The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAtEntryPage()) {
                webView.invokeJs("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();
        if (!firstOpen) {
            webView.invokeJs("opeApi.onShowVisible");
        }

        // This is set on every show, before the layout and receivers are set up.
        WindowLayoutHelper.setNeedRefresh(true);

        if (landscape) {
            webView.invokeJs("opeApi.onChangeScreen");
        }

        WindowLayoutHelper.setupDialogLayout(this);
        SdkProvider.getInstance().addObserver(this);
        // The returned receiver is kept so dismiss() can unregister it.
        if (recoverReceiver == null) {
            recoverReceiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");
        }

        // NetworkMonitor holds a single static listener, so this replaces any listener registered
        // earlier.
        NetworkMonitor.register(getOwnerActivity(), new NetworkMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String type) {
                if (webView != null) {
                    webView.invokeJs("opeApi.networkChange", type);
                }
            }
        });
        WindowLayoutHelper.setupNotchPadding(getWindow(), WindowLayoutHelper.getScreenRotation());
        // This only fires once the page has reported ready and sits at its entry URL.
        if (!firstOpen && isAtEntryPage()) {
            webView.invokeJs("opeApi.onFirstOpenWindow");
        }

        // Registers the rotation listener once per show/dismiss cycle; dismiss() nulls
        // sensorManager.
        if (sensorManager == null) {
            sensorManager = (SensorManager) Support.getContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The debug-mode flag is consumed after one onRecharge notification.
        if (PayManager.getInstance().isDebugMode()) {
            webView.invokeJs("opeApi.onRecharge");
            PayManager.getInstance().setDebugMode(false);
        }

        if (CouponManager.getInstance().isCouponReady()) {
            webView.invokeJs("opeApi.onCouponReceive");
            CouponManager.getInstance().setCouponReady(false);
        }

        // Registered last; the early return in registerRecoverReceiver prevents a second
        // registration on repeated shows.
        registerRecoverReceiver(getOwnerActivity());
    }

    private void pauseVideo() {
        evaluateJs("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        evaluateJs("{document.getElementById('thread_video').play();}");
    }

    /**
     * This is the inline state: muted, paused on mobile data, playing on Wi-Fi, and unchanged on
     * other network types.
     */
    private void syncVideoState() {
        setVideoMuted(true);
        String network = DeviceUtils.getNetworkType();
        if (DeviceUtils.isMobileType(network)) {
            pauseVideo();
        } else if (DeviceUtils.isWifiType(network)) {
            playVideo();
        }
    }

    private void registerRecoverReceiver(Activity activity) {
        if (recoverVideoReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECOVER_VIDEO_ACTION);
        recoverVideoReceiver = new RecoverVideoReceiver();
        int sdkInt = Build.VERSION.SDK_INT;
        Application application = activity.getApplication();
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(recoverVideoReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(recoverVideoReceiver, filter);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // A user change makes the page refresh its user data and sends the close broadcast for the
        // secondary window.
        if (arg instanceof UserModel) {
            if (webView != null) {
                webView.invokeJs("opeApi.onUserRefresh");
            }
            WindowLayoutHelper.sendViceClose(getOwnerActivity());
        }
    }

    @Override
    public void dismiss() {
        // The observer and close receiver are removed before super.dismiss(); the network monitor,
        // sensor and recover receiver are removed after it.
        SdkProvider.getInstance().deleteObserver(this);
        if (recoverReceiver != null) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), recoverReceiver);
            recoverReceiver = null;
        }
        super.dismiss();
        NetworkMonitor.unregister(getOwnerActivity());
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
        unregisterRecoverReceiver(getOwnerActivity());
    }

    /**
     * Reapplies the inline video state whenever a broadcast carrying RECOVER_VIDEO_ACTION arrives.
     */
    public class RecoverVideoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RECOVER_VIDEO_ACTION.equals(action)) {
                syncVideoState();
            }
        }
    }

}
