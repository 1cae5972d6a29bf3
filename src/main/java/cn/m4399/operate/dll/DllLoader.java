/*
 * Loads implementation code for the SDK. If DllImpl has no OperateApi object yet, initDll picks
 * the DllStrategy named in preferences. On success it attaches a DLLProviderImpl and posts the
 * loaded event. loadImpl builds an asset manager, resources and a DexClassLoader for an APK path
 * from a descriptor and installs them in DllImpl. instantiate creates objects through such a
 * loader.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.main.DLLProviderImpl;
import cn.m4399.operate.util.storage.PrefUtil;
import cn.m4399.operate.util.event.EventBus;
import cn.m4399.operate.support.log.LoggerFactory;
import cn.m4399.operate.support.log.Logger2;
import cn.m4399.operate.util.Listener;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;

public class DllLoader {
    static Logger2 log = LoggerFactory.create("DLL");

    private static void loadWithStrategy(Context ctx, Listener<DllImpl> listener) {

        // The stored name defaults to External; valueOf throws IllegalArgumentException for a name
        // that is not a DllStrategy constant.
        String strategyName = PrefUtil.getString("key_dll_strategy",
                DllStrategy.External.name());
        log.info("Use strategy {0}", strategyName);

        DllStrategy strategy = DllStrategy.valueOf(strategyName);
        strategy.load(ctx, listener);
    }

    public static void initDll(final Activity ctx) {

        final long startTime = System.currentTimeMillis();
        log.info("----------- init Operate DLL ------------");
        // The implementation object doubles as the loaded flag, so a call after a successful load
        // only logs.
        if (DllImpl.get().getImpl(OperateApi.class) == null) {
            loadWithStrategy(ctx, new Listener<DllImpl>() {
                @Override
                public void onFinished(Result<DllImpl> result) {

                    log.info("[DLL] DLL init consumed: {0}(ms), result: {1}",
                            System.currentTimeMillis() - startTime, result);
                    // On failure nothing is attached or posted.
                    if (result.isSuccess()) {

                        result.getData().setProvider(new DLLProviderImpl());

                        EventBus.getDefault().post(DLLEvent.loaded());
                    }
                }
            });
        } else {
            log.info("+++++++++++ Operate DLL had initialized already +++++++++++");
        }
    }

    /**
     * Reads the same preference and default as loadWithStrategy, so it is true only when Builtin
     * was stored.
     */
    public static boolean isBuiltinStrategy() {
        String strategyName = PrefUtil.getString("key_dll_strategy",
                DllStrategy.External.name());

        return DllStrategy.Builtin.name().equals(strategyName);
    }

    public static DllImpl loadImpl(Context context, DllDescriptor desc)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException, SecurityException {
        String apkPath = desc.getImplApkPath();
        String env = desc.workspace;
        String wsPath = getWorkspacePath();

        // Native libraries go to {workspace}/jniLibs, apart from the dex output directory.
        String jniPath = FileUtils.join(wsPath, env, "jniLibs");
        FileUtils.ensureDir(jniPath);

        // AssetManager has no public constructor or addAssetPath, so both are reached by
        // reflection to add the APK as an asset path.
        AssetManager am = AssetManager.class.newInstance();
        am.getClass().getMethod("addAssetPath", String.class).invoke(am, apkPath);
        Resources res = context.getResources();
        // Reuses the host's display metrics and configuration, so loaded resources resolve for the
        // same screen and locale.
        Resources resources =
            new Resources(am, res.getDisplayMetrics(), res.getConfiguration());

        File dexFile = new File(apkPath);
        // From API 34, dynamically loaded code files must be read-only or loading throws
        // SecurityException, so the APK is locked before the DexClassLoader is built; the outcome
        // is only logged.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean readOnly = dexFile.setReadOnly();
            DllLoader.log.info("set impl apk readonly: {0}", readOnly);
        }

        // Example: workspace "w1" puts optimized dex under files/dll/w1 and native libraries under
        // files/dll/w1/jniLibs in the app's files directory.
        String oDexPath = FileUtils.join(wsPath, env);
        // The host class loader is the parent, so classes it can find are resolved from the host
        // first.
        DexClassLoader loader = new DexClassLoader(apkPath, oDexPath, jniPath,
            context.getClassLoader());

        // Replaces the singleton's loader, assets and resources; desc.implPkg becomes its package
        // name.
        return DllImpl.get().initFromHost(desc.implPkg, loader, am, resources);
    }

    /**
     * Calls the no-argument constructor even if it is private; every failure is thrown to the
     * caller.
     */
    public static Object instantiate(ClassLoader cl, String classname)
        throws ClassNotFoundException, InvocationTargetException,
        IllegalAccessException, InstantiationException, NoSuchMethodException {
        Class<?> clazz = cl.loadClass(classname);
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Resolves to a "dll" entry in the app's private files directory; nothing is created here.
     */
    static String getWorkspacePath() {
        return Support.getContext().getFileStreamPath("dll").getAbsolutePath();
    }
}
