/*
 * Builds the WindowManager parameters and screen dimensions the floating ball uses.
 * createLayoutParams chooses flags and a window type from the context and API level. getScreenSize
 * starts from the default display size and, depending on API level, orientation, status and
 * navigation bar heights, cutout detection and brand strings, switches to the real display size or
 * adds or removes bar and notch sizes. isTallScreen feeds the branch for releases before P.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.SdkHolder;

public class FloatWindowHelper {
    /**
     * Creates default window layout params.
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |   // never takes key input focus.
                WindowManager.LayoutParams.FLAG_FULLSCREEN |                    // hides the status bar while shown.
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |              // allow moving window outside screen bounds.
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |               // allows touches outside to pass through to underlying windows.
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);           // receiving touches on outside area of the window.
        // On P and newer with a cutout, the navigation bar is made translucent as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && NotchHelper.hasNotch()) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        // An Activity context gets an application window; otherwise the type depends on API level:
        // below N_MR1 one brand gets TYPE_PHONE and others TYPE_TOAST, O and newer use
        // TYPE_APPLICATION_OVERLAY, and N_MR1 or anything below KITKAT uses TYPE_PHONE.
        if (context instanceof Activity) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // With START | TOP gravity, params.x and params.y are offsets from the top-left corner,
        // which FloatWindow clamps and saves as fractions.
        layoutParams.gravity = Gravity.START | Gravity.TOP;    //Window position
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The timestamp gives each created window its own title.
        layoutParams.setTitle("GameAssistWindow:" + System.currentTimeMillis());
        DeviceUtils.adjustLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * Gets screen dimensions accounting for status bar, navigation bar, and notches.
     *
     * @param context context
     * @return Pair with screen width and height
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        int screenWidth = windowManager.
                getDefaultDisplay().getWidth();
        int screenHeight = windowManager.
                getDefaultDisplay().getHeight();
        boolean isLandscape = SdkHolder.getInstance().getConfig().isLandscape();
        int statusBarHeight = DeviceUtils.getStatusBarHeight(context);
        boolean isNotchScreen = NotchHelper.hasNotch();
        String manufacturer = Build.BRAND;
        if (cn.m4399.operate.util.DeviceUtils.sdkInt >= Build.VERSION_CODES.P) {
            Point realSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(realSize);

            // A cutout is inferred when the real size on one axis (y in landscape, x in portrait)
            // exceeds the reported size plus the status bar height; for one brand,
            // NotchHelper.zteFlag then decides instead.
            boolean hasNotch = isLandscape ? realSize.y > (statusBarHeight + screenHeight) :
                    (realSize.x > (statusBarHeight + screenWidth));
            if (hasNotch) {
                hasNotch = "ZTE".equals(manufacturer) ? NotchHelper.zteFlag : true;
            }
            // The real size is used when a navigation bar exists, when an inferred cutout agrees
            // with NotchHelper, or for one brand with no inferred cutout; with no navigation bar,
            // and outside two other brands, the status bar height is then taken off the height in
            // landscape or the width in portrait.
            if (DeviceUtils.getNavBarHeight() != 0 || (hasNotch && isNotchScreen)
                    || (!hasNotch && "ZTE".equals(manufacturer))) {
                screenHeight = realSize.y;
                screenWidth = realSize.x;

                if (DeviceUtils.getNavBarHeight() == 0 && !"blackshark".equals(manufacturer)
                        && !"HONOR".equals(manufacturer)) {
                    if (isLandscape) {
                        screenHeight -= statusBarHeight;
                    } else {
                        screenWidth -= statusBarHeight;
                    }
                }
            }
            // With a navigation bar and an inferred cutout that NotchHelper does not report, the
            // notch size is removed from the same axis.
            if (DeviceUtils.getNavBarHeight() != 0 && hasNotch && !isNotchScreen) {
                int notchHeight = NotchHelper.getNotchSize(true, context);
                if (isLandscape) {
                    screenHeight -= notchHeight;
                } else {
                    screenWidth -= notchHeight;
                }
            }
        }

        // Before P, tall screens lose the status bar height and get the notch size back when
        // NotchHelper reports a notch; otherwise one brand, when its flag is false, gains twice
        // the status bar height.
        if (cn.m4399.operate.util.DeviceUtils.sdkInt < Build.VERSION_CODES.P) {
            if (isTallScreen(context)) {
                if (isLandscape) {
                    screenHeight -= statusBarHeight;
                    screenHeight += (isNotchScreen ? NotchHelper.getNotchSize(true, context) : 0);
                } else {
                    screenWidth -= statusBarHeight;
                    screenWidth += (isNotchScreen ? NotchHelper.getNotchSize(true, context) : 0);
                }
            } else if ("ZTE".equals(manufacturer)) {
                if (!NotchHelper.zteFlag) {
                    int extraHeight = statusBarHeight * 2;
                    if (isLandscape) {
                        screenHeight += extraHeight;
                    } else {
                        screenWidth += extraHeight;
                    }
                }
            }
        }
        // First is the width and second the height, as FloatWindow reads them.
        return new Pair<>(screenWidth, screenHeight);
    }


    /**
     * Checks whether the screen's long-to-short side ratio is at least 1.97.
     */
    private static boolean isTallScreen(Context context) {
        boolean hasNotch = false;
        // Returns false below LOLLIPOP or without a WindowManager. The long side is divided by the
        // short side, so orientation does not matter: 1080x2160 gives 2.0 and counts as tall,
        // while 1080x1920 gives about 1.78 and does not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return hasNotch;
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        float heightPixels = point.x < point.y ? point.y : point.x;
        float widthPixels = point.x < point.y ? point.x : point.y;
        float ratio = heightPixels / widthPixels;
        hasNotch = ratio >= 1.97f;
        return hasNotch;
    }
}
