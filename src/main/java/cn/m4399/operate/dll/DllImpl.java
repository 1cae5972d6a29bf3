/*
 * Process-wide singleton holding the class loader, assets and resources for loaded code. init sets
 * them from the app's own context; initFromHost sets them from a loaded APK. setInfo adds the
 * version data and the implementation object that getImpl casts. Both init paths also register the
 * slide animations. The accessors return null until one init path has run.
 */
package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import cn.m4399.operate.support.app.AnimHelper;
import cn.m4399.operate.util.ResUtils;

public final class DllImpl {
    private static final DllImpl INSTANCE = new DllImpl();
    private AssetManager assets;

    private String packageName;
    private String sdkVersion;
    private String versionName;
    private int versionCode;
    /**
     * Placeholder until setInfo replaces it.
     */
    private String mode = "--";

    /**
     * Resolved once when the singleton is created; only toString reads it here.
     */
    private final int dialogTransition = ResUtils.getStyleId("OpeApi.Anim.Slide");
    private final int dialogTheme = ResUtils.getStyleId("OpeApi.Theme.Dialog.Base");

    private Resources resources;
    private Object implObject;
    private ClassLoader classLoader;
    private DllProvider provider;

    private DllImpl() {
    }

    public static DllImpl get() {
        return INSTANCE;
    }

    public AssetManager getAssets() {
        return assets;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Class.cast returns null while no object is set, which DllLoader.initDll uses to decide
     * whether to load; it throws ClassCastException when the object is not of the given type.
     */
    public <T> T getImpl(Class<T> clazz) {
        return clazz.cast(implObject);
    }

    /**
     * Example: versionCode 120 with versionName "1.2-SNAPSHOT" gives "120s"; any other or null
     * versionName gives "120".
     */
    public String getVersionString() {
        if (versionName != null && versionName.contains("SNAPSHOT")) {
            return versionCode + "s";
        }
        return String.valueOf(versionCode);
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * setTo copies the host theme's attributes into a theme made from these resources, so styles
     * resolve against them; resources is null until an init call.
     */
    public Resources.Theme wrapTheme(Resources.Theme host) {
        Resources.Theme theme = resources.newTheme();
        theme.setTo(host);
        return theme;
    }

    public void setInfo(String mode, String versionName, int versionCode,
                        String coreVer, Object object) {
        this.mode = mode;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.sdkVersion = coreVer;
        this.implObject = object;
    }

    public void setProvider(DllProvider dllProvider) {
        provider = dllProvider;
    }

    /**
     * Uses the app's own context, so the resources and classes are the host's.
     */
    public DllImpl init(Context ctx) {
        packageName = ctx.getPackageName();
        classLoader = ctx.getClassLoader();
        assets = ctx.getAssets();
        resources = ctx.getResources();
        registerAnimations();

        return this;
    }

    public DllImpl initFromHost(String packageName, ClassLoader classLoader,
                                AssetManager assets, Resources resources) {
        this.packageName = packageName;
        this.classLoader = classLoader;
        this.assets = assets;
        this.resources = resources;
        registerAnimations();

        return this;
    }

    /**
     * Both init paths call this, so AnimHelper is set again each time the resource source changes.
     */
    private void registerAnimations() {
        AnimHelper.set(
                ResUtils.getAnimId("m4399_ope_support_slide_in_right"),
                ResUtils.getAnimId("m4399_ope_support_slide_out_left"),
                ResUtils.getAnimId("m4399_ope_support_slide_in_left"),
                ResUtils.getAnimId("m4399_ope_support_slide_out_right"));
    }

    /**
     * Calls getClass on assets, resources and classLoader, so it throws NullPointerException
     * before init or initFromHost.
     */
    @Override
    public String toString() {
        return "DLLImplApk{" +
                "mMode='" + mode + '\'' +
                ", mAssets=" + assets.getClass().getName() +
                ", mResources=" + resources.getClass().getName() +
                ", mPkgName='" + packageName + '\'' +
                ", mClassLoader=" + classLoader.getClass().getName() +
                ", mImplObject=" + implObject +
                ", mDialogTransition=" + dialogTransition +
                ", mDialogTheme=" + dialogTheme +
                '}';
    }
}
