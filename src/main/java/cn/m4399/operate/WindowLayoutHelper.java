/*
 * Sizes and places side or bottom panel windows, dialogs and activities, and wires their close
 * controls. Pixel measures come from a screen size cached in static fields, which
 * getWindowDimension and computeDimension both read and overwrite, so a call to either changes
 * what the next call sees. Tapping a close button, the container or a backdrop sends two app-wide
 * close broadcasts. Receivers registered through registerCloseReceiver then finish their activity
 * or cancel their dialog, and each must later be removed with unregisterCloseReceiver. Cutout size
 * comes from queryNotchHeight, which can call back twice: once at once and once after layout.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.Support;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Computes window dimensions and wires close actions for SDK dialogs and activities.
 */
public class WindowLayoutHelper {
    /**
     * Cached screen size in pixels. Zero means not yet measured. After the first measurement a
     * value is only replaced when the new reading differs by more than 50dp.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * When true, the next getWindowDimension call re-reads the screen size, then clears the flag.
     */
    private static boolean needRefresh = false;

    /**
     * Time of the last ACTION_DOWN, shared by every backdrop touch listener this class installs.
     */
    private static long lastTouchTime = 0;

    /**
     * The game key is appended so broadcasts only reach receivers of the same game configuration.
     * Because these are static initialisers, the SdkHolder config must be available when this
     * class is first loaded.
     */
    private static final String userCenterCloseAction =
            "new.handler.close.user.center" + SdkHolder.getInstance().getConfig().getGameKey();
    private static final String viceCloseAction =
            "new.handler.close.vice" + SdkHolder.getInstance().getConfig().getGameKey();

    /**
     * Returns the pixel measure named by view, using the cached size and the floating controller's
     * portrait flag. Landscape at 1920px wide, 1080px high, with 16dp = 48px: left = 1920*11/32 =
     * 660, right = 480-48 = 432, width = 1488, viceWidth = 828, mainRight = 1212, height = 877. In
     * portrait both edges are 0, so width and viceWidth equal the full screen width. Unknown keys
     * give 0.
     */
    public static int getWindowDimension(Window window, String view) {
        boolean isPortraitScreen = SdkProvider.getInstance().getFabController().isPortrait();

        // The screen is only re-read when nothing is cached, the orientation changed, or
        // setNeedRefresh(true) was called. Otherwise the cached values are reused as they are.
        if (screenWidth == 0
                || SdkProvider.getInstance().getFabController().isOrientationChanged(true)
                || needRefresh) {
            // 通过当前屏幕是横屏还是竖屏判断获得的宽高是横屏还是竖屏，计算时注意
            final int width = ResUtils.getScreenWidth();
            // Width changes of 50dp or less keep the old cached width, so small size jitters do
            // not resize the panels.
            if (Math.abs(width - screenWidth) > ResUtils.dipToPx(50)) {
                screenWidth = width;
            }
            int height = ResUtils.getScreenHeight();
            // In portrait the height is forced to be the longer side. In landscape a height larger
            // than the width is stored as the width instead.
            if (isPortraitScreen && height < ResUtils.getScreenWidth()) {
                height = ResUtils.getScreenWidth();
            } else if (!isPortraitScreen && height > ResUtils.getScreenWidth()) {
                screenWidth = height;
            }
            if (Math.abs(height - screenHeight) > ResUtils.dipToPx(50)) {
                screenHeight = height;
            }
            needRefresh = false;
        }

        // Cloud mode in portrait must have width ≤ height, so the cached values are swapped in
        // place. Later calls therefore also see the swapped pair.
        if (SdkHolder.getInstance().getConfig().isForCloud() && isPortraitScreen) {
            // 屏幕宽高不是期望的宽高时，需要交换一下。
            if (screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        // Portrait panels span the full width with no side edges. Landscape panels sit between a
        // left edge of 11/32 of the width and a right edge of a quarter of the width minus 16dp.
        boolean isHalfScreen = isPortraitScreen;
        int leftEdge = isHalfScreen ? 0 : screenWidth * 11 / 32;
        int rightEdge = isHalfScreen ? 0 : screenWidth / 4 - ResUtils.dipToPx(16);

        switch (view) {
            case "width":
                return screenWidth - rightEdge;
            case "height":
                return screenHeight * 13 / 16;
            case "left":
                return leftEdge;
            case "right":
                return rightEdge;
            case "mainRight":
                return isPortraitScreen ? 0 : screenWidth - leftEdge - ResUtils.dipToPx(16);
            case "viceWidth":
                return screenWidth - leftEdge - rightEdge;
            // Example at 2400px height with 20dp = 60px: 2400*3/16 - 60 = 390.
            case "heightPadding":
                return screenHeight * 3 / 16 - ResUtils.dipToPx(20);
            default:
                return 0;
        }
    }

    /**
     * Same arithmetic as getWindowDimension, but the screen is always re-read, and the orientation
     * comes from isHeightPreferred rather than the controller. It writes the same static cache
     * without touching needRefresh, so it also shifts what getWindowDimension returns afterwards.
     */
    public static int computeDimension(boolean isHeightPreferred, String view) {
        final int width = ResUtils.getScreenWidth();
        if (Math.abs(width - screenWidth) > ResUtils.dipToPx(50)) {
            screenWidth = width;
        }
        int height = ResUtils.getScreenHeight();
        if (isHeightPreferred && height < ResUtils.getScreenWidth()) {
            height = ResUtils.getScreenWidth();
        } else if (!isHeightPreferred && height > ResUtils.getScreenWidth()) {
            screenWidth = height;
        }
        if (Math.abs(height - screenHeight) > ResUtils.dipToPx(50)) {
            screenHeight = height;
        }

        if (SdkHolder.getInstance().getConfig().isForCloud() && isHeightPreferred) {
            if (screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        int leftEdge = isHeightPreferred ? 0 : screenWidth * 11 / 32;
        int rightEdge = isHeightPreferred ? 0 : screenWidth / 4 - ResUtils.dipToPx(16);

        switch (view) {
            case "width":
                return screenWidth - rightEdge;
            case "height":
                return screenHeight * 13 / 16;
            case "left":
                return leftEdge;
            case "right":
                return rightEdge;
            case "mainRight":
                return isHeightPreferred ? 0 : screenWidth - leftEdge - ResUtils.dipToPx(16);
            case "viceWidth":
                return screenWidth - leftEdge - rightEdge;
            case "heightPadding":
                return screenHeight * 3 / 16 - ResUtils.dipToPx(20);
            default:
                return 0;
        }
    }

    /**
     * Registers on the Application context, so the receiver outlives act until
     * unregisterCloseReceiver is called with it. On a matching broadcast it cancels dialog, or
     * finishes act when dialog is null. Errors are printed instead of thrown. A target other than
     * "userCenter" or "vice" yields a filter with no action, so the receiver never fires.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity act,
                                                          final Dialog dialog,
                                                          String target) {
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        act.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        int apiLevel = Build.VERSION.SDK_INT;
        Application application = act.getApplication();
        // From API 33 the registerReceiver overload taking an export flag is used. Older levels
        // only have the two-argument form.
        if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
            int flags = Context.RECEIVER_EXPORTED;
            application.registerReceiver(closeReceiver, buildCloseFilter(target), flags);
        } else {
            application.registerReceiver(closeReceiver, buildCloseFilter(target));
        }

        return closeReceiver;
    }

    /**
     * Maps an anchor name to its close action. Any other name returns an empty filter that matches
     * no intent.
     */
    public static IntentFilter buildCloseFilter(String anchor) {
        IntentFilter filter = new IntentFilter();

        switch (anchor) {
            case "userCenter":
                filter.addAction(userCenterCloseAction);
                break;
            case "vice":
                filter.addAction(viceCloseAction);
                break;
            default:
                // ignore
        }

        return filter;
    }

    /**
     * Sends both close actions, so every open user-centre and vice screen registered for this game
     * closes together.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterClose(activity);
        sendViceClose(activity);
    }

    private static void sendUserCenterClose(Activity activity) {
        activity.sendBroadcast(new Intent(userCenterCloseAction));
    }

    public static void sendViceClose(Activity activity) {
        activity.sendBroadcast(new Intent(viceCloseAction));
    }

    /**
     * Null arguments are ignored. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is caught and printed here.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver broadcastReceiver) {
        if (activity == null || broadcastReceiver == null) {
            return;
        }

        Application application;

        try {
            application = activity.getApplication();
            application.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless both the container and the placeholder container exist. Their layout
     * params must be RelativeLayout params, and the close views must exist too. Portrait: full
     * width, height = 13/16 of the screen + 20dp. Landscape: width = left edge + 16dp, full
     * height.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setupDialogLayout(final Dialog dialog) {
        final View container = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_container"));
        final View close = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        final View placeholderParent = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_container"));
        final View placeholderClose = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_placeholder_close"));
        final boolean isPortraitScreen = SdkProvider.getInstance().getFabController().isPortrait();
        final Window window = dialog.getWindow();

        if (container != null && placeholderParent != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (params == null) {
                return;
            }
            params.width = isPortraitScreen ? MATCH_PARENT :
                    getWindowDimension(window, "left") + ResUtils.dipToPx(16);
            params.height = isPortraitScreen ? getWindowDimension(window, "height") +
                    ResUtils.dipToPx(20) : MATCH_PARENT;
            container.setLayoutParams(params);

            RelativeLayout.LayoutParams placeholderLayoutParams =
                    (RelativeLayout.LayoutParams) placeholderParent.getLayoutParams();
            if (placeholderLayoutParams == null) {
                return;
            }
            placeholderLayoutParams.width = isPortraitScreen ? MATCH_PARENT :
                    getWindowDimension(window, "left") + ResUtils.dipToPx(16);
            placeholderLayoutParams.height = isPortraitScreen ? getWindowDimension(window, "height") +
                    ResUtils.dipToPx(20) : MATCH_PARENT;
            placeholderParent.setLayoutParams(placeholderLayoutParams);

            // A tap on the backdrop closes the screens. Returning false leaves the event to other
            // handlers.
            dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_parent")).setOnTouchListener(
                    new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN) {
                                lastTouchTime = System.currentTimeMillis();
                            } else if (action == MotionEvent.ACTION_UP) {
                                long touchTime = System.currentTimeMillis() - lastTouchTime;
                                // Only a quick tap closes: for example, DOWN at 1000ms and UP at
                                // 1150ms gives 150 < 200 and sends the broadcasts, while a 250ms
                                // press does nothing.
                                if (touchTime < 200) {
                                    sendCloseBroadcasts(dialog.getOwnerActivity());
                                }
                            }
                            return false;
                        }
                    });

            dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_parent")).setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN) {
                                lastTouchTime = System.currentTimeMillis();
                            } else if (action == MotionEvent.ACTION_UP) {
                                long touchTime = System.currentTimeMillis() - lastTouchTime;
                                if (touchTime < 200) {
                                    sendCloseBroadcasts(dialog.getOwnerActivity());
                                }
                            }
                            return false;
                        }
                    });

            // One params object is given to both close views, so they share the same size: 64x20dp
            // in portrait, 16x48dp in landscape.
            ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
            closeParams.width = ResUtils.dipToPx(isPortraitScreen ? 64 : 16);
            closeParams.height = ResUtils.dipToPx(isPortraitScreen ?
                    20 : 48);
            close.setLayoutParams(closeParams);
            placeholderClose.setLayoutParams(closeParams);
        }
    }

    /**
     * At progress 100 or more the placeholder is removed and the real close button shown. Below
     * that, for example at 99, the placeholder shows and the close button is INVISIBLE, so it
     * keeps its layout space.
     */
    public static void updatePlaceholderVisibility(Dialog dialog, int progress) {
        View placeholderView = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_container"));
        if (placeholderView != null) {
            placeholderView.setVisibility(progress > 99 ? GONE : VISIBLE);
        }
        View closeView = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        if (closeView != null) {
            closeView.setVisibility(progress > 99 ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Layout is vertical in cloud mode or portrait, and the window is then docked at the bottom;
     * otherwise it is docked left. Window size, button size and listeners are only applied when
     * both close views exist. An alpha of 0 hides the buttons but leaves them clickable.
     */
    @SuppressLint("RtlHardcoded")
    public static void setupCloseButtons(final Dialog dialog, boolean showClose) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attrs = window.getAttributes();
        boolean orientationVertical = SdkHolder.getInstance().getConfig().isForCloud() ||
                SdkProvider.getInstance().getFabController().isPortrait();
        attrs.gravity = orientationVertical ? Gravity.BOTTOM : Gravity.LEFT;

        View close = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        View placeholderClose = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_placeholder_close"));
        View splitter = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_line"));
        if (splitter != null) {
            splitter.setVisibility(GONE);
        }
        splitter = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_line"));
        if (splitter != null) {
            splitter.setVisibility(GONE);
        }

        if (close != null && placeholderClose != null) {
            close.scrollTo(ResUtils.dipToPx(0.5f), 0);
            placeholderClose.scrollTo(ResUtils.dipToPx(0.5f), 0);
            // Sizes come from computeDimension with a fixed orientation, which re-reads the screen
            // and updates the shared cache. On API 26 and later the landscape width gains 0.5dp.
            attrs.width = orientationVertical ?
                    MATCH_PARENT : computeDimension(false, "viceWidth") + (Build.VERSION.SDK_INT >= 26 ? ResUtils.dipToPx(0.5f) : 0);
            attrs.height = orientationVertical ?
                    computeDimension(true, "height")
                            + ResUtils.dipToPx(20) : MATCH_PARENT;
            // Failures to apply the window attributes are ignored, and the window keeps its
            // previous size.
            try {
                window.setAttributes(attrs);
            } catch (Exception ignore) {
            }

            ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
            closeParams.width = ResUtils.dipToPx(orientationVertical ? 64 : 16);
            closeParams.height = ResUtils.dipToPx(orientationVertical ? 20 : 48);
            close.setLayoutParams(closeParams);
            placeholderClose.setLayoutParams(closeParams);
            close.setAlpha(showClose ? 1.0f : 0.0f);
            placeholderClose.setAlpha(showClose ? 1.0f : 0.0f);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });

            // A click on the container also closes, so the whole panel area acts as a close
            // target.
            dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_container"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                    });

            placeholderClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
        }
    }

    /**
     * Sizing runs inside the queryNotchHeight callback, so it happens at once with the cached
     * notch size, and again with the measured one the first time a cutout is found. The
     * close-button wiring below runs once, synchronously, whatever the callback does. onlyOpaque
     * sets the button alpha to 1 or 0.
     */
    @SuppressLint("RtlHardcoded")
    public static void applyWindowLayout(final Dialog dialog, final boolean override,
                                         final boolean onlyOpaque, final int orientation) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams mainLayout = window.getAttributes();
        boolean isPortraitScreen = SdkProvider.getInstance().getFabController().isPortrait();
        mainLayout.gravity = isPortraitScreen ? Gravity.BOTTOM : Gravity.LEFT;

        View close = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        View placeholderClose = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_placeholder_close"));

        queryNotchHeight(window, new ResultCallback<Integer>() {
            @Override
            public void onResult(Result<Integer> aResult) {
                int safeAreaWidth = 0;
                // The notch offset only applies when the requested orientation is portrait while
                // the controller reports landscape. For example, with left = 660 and a notch of
                // 80, x = 740.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !isPortraitScreen) {
                    safeAreaWidth = aResult.getData();
                }

                // An override window lets touches outside it reach the windows behind and is
                // shifted right past the left edge. Without override, the splitters are hidden,
                // and the method returns before resizing if either close view is missing.
                if (override) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    mainLayout.x = getWindowDimension(window, "left") + safeAreaWidth;
                } else {
                    View splitter = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_line"));
                    if (splitter != null) {
                        splitter.setVisibility(GONE);
                    }
                    splitter = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_line"));
                    if (splitter != null) {
                        splitter.setVisibility(GONE);
                    }
                    if (close != null && placeholderClose != null) {
                        close.scrollTo(ResUtils.dipToPx(0.5f), 0);
                        placeholderClose.scrollTo(ResUtils.dipToPx(0.5f), 0);
                    } else {
                        return;
                    }
                }

                // Same sizing as setupCloseButtons, but from getWindowDimension, whose orientation
                // comes from the controller.
                mainLayout.width = isPortraitScreen ? MATCH_PARENT :
                        getWindowDimension(window, "viceWidth") +
                                (Build.VERSION.SDK_INT >= 26 ? ResUtils.dipToPx(0.5f) : 0);
                mainLayout.height = isPortraitScreen ? getWindowDimension(window, "height") +
                        ResUtils.dipToPx(20) : MATCH_PARENT;
                try {
                    window.setAttributes(mainLayout);
                } catch (Exception ignore) {
                }
            }
        });

        if (close != null && placeholderClose != null) {
            ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
            closeParams.width = ResUtils.dipToPx(isPortraitScreen ? 64 : 16);
            closeParams.height = ResUtils.dipToPx(isPortraitScreen ? 20 : 48);
            close.setLayoutParams(closeParams);
            placeholderClose.setLayoutParams(closeParams);
            close.setAlpha(onlyOpaque ? 1.0f : 0.0f);
            placeholderClose.setAlpha(onlyOpaque ? 1.0f : 0.0f);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });

            dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_container"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                    });

            placeholderClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
        }
    }

    /**
     * Only landscape changes the navigation bar: API 21+ makes it transparent and drawn by the
     * window, while API 19–20 makes it translucent. Contrast enforcement is turned off on API 29+
     * in both orientations.
     */
    public static void setupSystemBars(Window window) {
        if (window == null) {
            return;
        }

        final boolean isPortraitScreen = SdkProvider.getInstance().getFabController().isPortrait();
        int api = Build.VERSION.SDK_INT;

        if (api >= Build.VERSION_CODES.LOLLIPOP && !isPortraitScreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (api >= Build.VERSION_CODES.KITKAT && !isPortraitScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Android 10 默认开启了两行模式，统一设置为关闭两行模式
        if (api >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Needs the window's notch view, and returns otherwise. On API 28+ in landscape the window is
     * laid out into the short-edge cutout. The notch view is shown only when orientation is
     * portrait, and its width is set to the notch size. In every other case the view is hidden.
     */
    public static void setupNotchPadding(Window window, int orientation) {
        if (window == null) {
            return;
        }
        final View notch = window.findViewById(ResUtils.getIdRes("m4399_ope_id_notch"));

        if (notch == null) {
            return;
        }

        final boolean isPortraitScreen = SdkProvider.getInstance().getFabController().isPortrait();

        if (isNotchSupported() && !isPortraitScreen) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception ignore) {
            }

            View decor = window.getDecorView();
            int sysUiVis = decor.getSystemUiVisibility();
            // For a portrait request the visibility is replaced by exactly these two flags, which
            // drops any others. Otherwise only these two bits are cleared, and the rest are kept.
            sysUiVis = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ?
                    (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    : (sysUiVis & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            decor.setSystemUiVisibility(sysUiVis);

            notch.setVisibility(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ?
                    VISIBLE : GONE);
            // The width may be set twice: first to the cached size, which is 0 before any
            // measurement, then to the measured size.
            queryNotchHeight(window, new ResultCallback<Integer>() {
                @Override
                public void onResult(Result<Integer> aResult) {
                    ViewGroup.LayoutParams params = notch.getLayoutParams();
                    params.width = aResult.getData();
                    params.height = MATCH_PARENT;
                    notch.setLayoutParams(params);
                }
            });
        } else {
            notch.setVisibility(GONE);
        }
    }

    /**
     * Measured cutout size in pixels. It stays 0 while nothing has been measured or no cutout is
     * found, and in that state each query posts a new measurement.
     */
    private static int notchHeight = 0;

    // Reports the cached notch size right away; the first time, it also measures the cutout once the decor view is laid out.
    public static void queryNotchHeight(final Window window, final ResultCallback<Integer> callback) {
        Result<Integer> result;

        // The measurement is posted so it runs after the decor view is attached, when root insets
        // are available. The posted callback fires only if insets, a cutout and at least one
        // bounding rect exist.
        if (isNotchSupported() && window != null && notchHeight == 0) {
            final View decor = window.getDecorView();
            decor.post(new Runnable() {
                           @Override
                           public void run() {
                               WindowInsets insets = decor.getRootWindowInsets();
                               if (insets == null) {
                                   return;
                               }
                               DisplayCutout cutout = insets.getDisplayCutout();
                               if (cutout == null) {
                                   return;
                               }
                               List<Rect> rects = cutout.getBoundingRects();
                               if (rects == null || rects.size() <= 0) {
                                   return;
                               }

                               boolean isHelfScreen = SdkProvider.getInstance().getFabController().isPortrait();
                               // The first rect's height is used in portrait and its width in
                               // landscape. For example, a landscape rect spanning left=0 to
                               // right=80 gives 80.
                               notchHeight = isHelfScreen ? rects.get(0).bottom - rects.get(0).top
                                       : rects.get(0).right - rects.get(0).left;

                               callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
                           }
                       }
            );

            result = new Result<>(Result.SUCCESS, notchHeight);
        } else {
            result = new Result<>(Result.SUCCESS, notchHeight);
        }

        // Runs before the posted measurement, so callers always get the current cached value
        // first.
        callback.onResult(result);
    }

    /**
     * Passing true makes the next getWindowDimension call re-read the screen size.
     */
    public static void setNeedRefresh(boolean b) {
        needRefresh = b;
    }

    /**
     * i is a View visibility constant applied as is. A missing view is ignored.
     */
    public static void setPlaceholderParentVisibility(Dialog dialog, int i) {
        View placeholderParent = dialog.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(i);
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isNotchSupported() {
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.P) {
            return true;
        }
        return false;
    }

    /**
     * Returns the default display's Surface.ROTATION_* constant, looked up through the support
     * context.
     */
    public static int getScreenRotation() {
        return ((WindowManager) Support.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
    }

    /**
     * All four views must exist, because they are used without null checks. Edges are read before
     * the orientation check and are both 0 in portrait. Portrait docks the window at the bottom,
     * makes the backdrop close on click and sets the container height to 13/16 of the screen +
     * 20dp. Landscape pads the container and placeholder by the side edges instead, for example
     * 660 on the left and 432 on the right.
     */
    public static void setupActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }
        final View container = activity.findViewById(ResUtils.getIdRes("m4399_ope_id_container"));
        final View close = activity.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close"));
        final View placeholderParent = activity.findViewById(ResUtils.getIdRes("m4399_ope_id_placeholder_container"));
        final View placeholderClose = activity.findViewById(ResUtils.getIdRes("m4399_ope_id_iv_placeholder_close"));
        final int leftEdge = getWindowDimension(activity.getWindow(), "left");
        final int rightEdge = getWindowDimension(activity.getWindow(), "right");
        final boolean isPortraitScreen = SdkProvider.getInstance().getFabController().isPortrait();

        if (isPortraitScreen) {
            Window window = activity.getWindow();
            activity.findViewById(ResUtils.getIdRes("m4399_ope_id_parent")).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            sendCloseBroadcasts(activity);
                        }
                    });
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            params.width = MATCH_PARENT;
            params.height = MATCH_PARENT;

            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            containerParams.width = MATCH_PARENT;
            containerParams.height = getWindowDimension(window, "height") + ResUtils.dipToPx(20);
            container.setLayoutParams(containerParams);
        } else {
            container.setPadding(leftEdge, 0, rightEdge, 0);
            placeholderParent.setPadding(leftEdge, 0, rightEdge, 0);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                sendCloseBroadcasts(activity);
            }
        });

        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                sendCloseBroadcasts(activity);
            }
        });

        // Both close views share one params object, sized 64x20dp in portrait or 16x48dp in
        // landscape.
        ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
        closeParams.width = ResUtils.dipToPx(isPortraitScreen ? 64 : 16);
        closeParams.height = ResUtils.dipToPx(isPortraitScreen ? 20 : 48);
        close.setLayoutParams(closeParams);
        placeholderClose.setLayoutParams(closeParams);
    }
}
