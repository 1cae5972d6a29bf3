/*
 * Builds window parameters for a small floating window owned by the app: it takes no focus, lets
 * touches outside it reach the windows below, may extend past screen limits and sits at the
 * top-left at its content size. Depending on Build.BRAND, resolveTitle picks a window title and
 * may add flags, and DeviceUtils.adjustLayoutParams gets the last word.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class FloatWindowParams {

    public static WindowManager.LayoutParams createParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // NOT_FOCUSABLE with NOT_TOUCH_MODAL keeps key input with the activity and passes outside
        // touches through; WATCH_OUTSIDE_TOUCH still reports those touches as ACTION_OUTSIDE.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        final String brand = Build.BRAND;

        // From API 19 the navigation bar is made translucent for one brand value and one
        // manufacturer value; the manufacturer test also matches devices whose brand string
        // differs.
        if (Build.VERSION.SDK_INT >= 19) {
            if ("blackshark".equals(brand) || "HUAWEI".equals(Build.MANUFACTURER)) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
        }

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Title named after the vendor's screen recorder window
        params.setTitle(resolveTitle(params, brand));

        // Runs after all other settings, so its changes win.
        DeviceUtils.adjustLayoutParams(params);

        return params;
    }

    @SuppressLint("WrongConstant")
    private static String resolveTitle(WindowManager.LayoutParams params, String brand) {
        if (brand == null) {
            return "";
        }

        switch (brand) {
            case "HUAWEI":
            case "HONOR":
                return "ScreenRecoderTimer";
            case "vivo":
                return "screen_record_menu";
            case "Xiaomi":
            case "xiaomi":
            case "blackshark":
                // NOT_TOUCH_MODAL and NOT_FOCUSABLE are already set in createParams, so only
                // FLAG_DITHER is new here.
                params.flags |= WindowManager.LayoutParams.FLAG_DITHER
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                return "com.miui.screenrecorder";

            case "OPPO":
                return "com.coloros.screenrecorder.FloatView";
            case "Meizu":
                setMeizuFlag(params, 8192);
                return "SysScreenRecorder";
            default:
                return "";
        }
    }

    /**
     * Uses reflection to create an instance of the vendor class, set its private flags field and
     * store it in the public meizuParams field of the layout params. Where that class or field is
     * absent, the exception is printed and params keep their other settings.
     */
    private static void setMeizuFlag(WindowManager.LayoutParams wmParams, int flag) {
        try {
            // get the MeizuLayoutParams class object
            Class<?> mzLayoutParams = Class.forName("android.view.MeizuLayoutParams");

            Field m_mzflags = mzLayoutParams.getDeclaredField("flags");
            m_mzflags.setAccessible(true);

            Object mzParams = mzLayoutParams.newInstance();
            m_mzflags.setInt(mzParams, flag);

            // attach the flags object to the window params
            Field f_mzflags = wmParams.getClass().getField("meizuParams");
            f_mzflags.set(wmParams, mzParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
