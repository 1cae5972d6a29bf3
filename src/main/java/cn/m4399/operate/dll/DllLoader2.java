package cn.m4399.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import cn.m4399.operate.util.Support;
import cn.m4399.operate.util.io.FileUtils;

class DllLoader2 {
    public static DllImpl loadImpl(Context context, DllDescriptor desc)
        throws IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException, SecurityException {
        String apkPath = desc.getImplApkPath();
        String env = desc.workspace;
        String wsPath = getWorkspacePath();

        // Native libraries go to {workspace}/jniLibs, apart from the dex output directory.
        String jniPath = FileUtils.join(wsPath, env, "jniLibs");
        FileUtils.ensureDir(jniPath);

        AssetManager am = AssetManager.class.newInstance();
        am.getClass().getMethod("addAssetPath", String.class).invoke(am, apkPath);
        Resources res = context.getResources();
        Resources resources =
            new Resources(am, res.getDisplayMetrics(), res.getConfiguration());

        File dexFile = new File(apkPath);
        if (Build.VERSION.SDK_INT >= 34) {
            boolean res34 = dexFile.setReadOnly();
            DllLoader.log.info("set impl apk readonly: {0}", res34);
        }

        String oDexPath = FileUtils.join(wsPath, env);
        DexClassLoader loader = new DexClassLoader(apkPath, oDexPath, jniPath,
            context.getClassLoader());

        return DllImpl.get().initFromHost(desc.implPkg, loader, am, resources);
    }

    public static Object instantiate(ClassLoader cl, String classname)
        throws ClassNotFoundException, InvocationTargetException,
        IllegalAccessException, InstantiationException, NoSuchMethodException {
        Class<?> clazz = cl.loadClass(classname);
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    static String getWorkspacePath() {
        return Support.getContext().getFileStreamPath("dll").getAbsolutePath();
    }
}
