/*
 * Holds the SDK's startup settings. OperateConfigBuilder collects the values with defaults and
 * validation, build copies them into an OperateConfig, and the getters answer from those copies.
 * Orientation is the exception: getOrientation asks the current top activity on each call and
 * falls back to the stored value only when there is none, and cloud mode overrides both. The
 * pop-up logo style is exposed as an integer code instead of the enum.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.provider.SdkProvider;

public class OperateConfig {
    /**
     * This is the builder's application context, or null when the builder was given null.
     */
    private final Context context;

    // 调试输出标志，设置则输出log
    private final boolean debugEnabled;

    // 屏幕方向
    private final int orientation;

    // 启动SDK登录界面时的横竖屏设置
    private final int loginOrientation;

    // 兼容刘海屏
    private final boolean compatNotch;

    // 游戏key
    private final String gameKey;

    // 云游标记
    private final boolean forCloud;

    // 弹窗logo显示样式
    private final PopLogoStyle popLogoStyle;

    // 弹窗位置
    private final PopWinPosition popWinPosition;

    // 是否开启安全模式，默认开启
    private final boolean smEnable;

    // 是否打开校验
    private final boolean checkEnable;

    /**
     * Copies every builder field, so changing the builder after build does not change this config.
     */
    public OperateConfig(OperateConfigBuilder builder) {
        context = builder.context;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        loginOrientation = builder.loginOrientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        forCloud = builder.forCloud;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        smEnable = builder.smEnable;
        checkEnable = builder.checkEnable;
        compatNotch = builder.compatNotch;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public String getGameKey() {
        return gameKey;
    }

    /**
     * Example: when not in cloud mode and the top activity requested sensor landscape, the result
     * is sensor landscape; with no top activity, the builder value (landscape by default) is
     * returned; in cloud mode the result is portrait whatever the activity asks for.
     */
    public int getOrientation() {
        Activity act = SdkProvider.getInstance().getTopActivity();
        // 云游时固定返回竖屏
        if (isForCloud()) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return (act == null) ?
                orientation :
                act.getRequestedOrientation();
    }

    /**
     * Maps ONE to 0, TWO to 1, THREE to 2 and FOUR to 3; the default branch also gives 0.
     */
    public int getPopLogoStyleCode() {
        switch (popLogoStyle) {
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            case POPLOGOSTYLE_ONE:
                return 0;
            default:
                return 0;
        }
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean isSmEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    /**
     * Both isLandscape and isPortrait read the live orientation, so a value such as unspecified or
     * full sensor makes both of them false.
     */
    public boolean isLandscape() {
        final int orientation = getOrientation();
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public boolean isPortrait() {
        final int orientation = getOrientation();
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    // 兼容标记
    boolean supportExcess;

    /**
     * supportExcess, unlike the other fields, is neither private nor final, so code in this
     * package can change it after build.
     */
    public boolean isSupportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE,
        POPLOGOSTYLE_TWO,
        POPLOGOSTYLE_THREE,
        POPLOGOSTYLE_FOUR,
    }

    /**
     * The fields are package-private, so classes in this package can set them directly as well as
     * through the two setters.
     */
    public static class OperateConfigBuilder {
        Context context;
        boolean debugEnabled;
        int orientation;
        /**
         * This default comes from the initializer; resetDefaults leaves it untouched.
         */
        int loginOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        boolean supportExcess;
        boolean compatNotch;
        String gameKey;
        boolean forCloud;

        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;
        boolean smEnable;
        boolean checkEnable;

        /**
         * Sets landscape orientation, pop logo style ONE, and turns both safe mode and checking
         * on. gameKey, popWinPosition, forCloud and compatNotch keep the Java defaults: null,
         * null, false and false.
         */
        private void resetDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;

            smEnable = true;
            checkEnable = true;
        }

        public OperateConfigBuilder(Context context) {
            // Keeps only the application context, so the config never holds an Activity; a null
            // context leaves the field null.
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            resetDefaults();
        }

        /**
         * Accepts only the fixed and the sensor forms of portrait and landscape; unspecified, full
         * sensor and every other value are rejected.
         */
        private boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }

        /**
         * 设置游戏 key
         *
         * @param gameKey 游戏key
         */
        public OperateConfigBuilder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * 设置屏幕方向，不支持的取值将被忽略。
         *
         * @param orientation 屏幕方向
         */
        public OperateConfigBuilder setOrientation(int orientation) {
            // Example: setOrientation(SCREEN_ORIENTATION_UNSPECIFIED) keeps the previous value,
            // landscape by default, and still returns the builder for chaining.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

    }
}
