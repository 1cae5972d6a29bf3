/*
 * Activity base that, once onCreate has run, takes its assets, resources, class loader and theme
 * from DllImpl instead of the host, and builds fragments by class name through the DLL class
 * loader.
 */
package cn.m4399.operate.dll;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class DllActivity extends AbsActivity {
    private boolean useDll;

    private DllImpl dllImpl() {
        return DllImpl.get();
    }

    /**
     * Calls the no-argument constructor even when it is private; any reflection failure is printed
     * and null is returned.
     */
    @Override
    protected Fragment createFragment(String className) {
        Fragment fragment = null;
        try {
            Constructor cons = DllImpl.get()
                    .getClassLoader()
                    .loadClass(className)
                    .getDeclaredConstructor();
            cons.setAccessible(true);
            fragment = (Fragment) cons.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException
                | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public AssetManager getAssets() {
        return useDll ? dllImpl().getAssets() : super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return useDll ? dllImpl().getClassLoader() : super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        return useDll ? dllImpl().getResources() : super.getResources();
    }

    /**
     * Builds a new theme from the DLL resources on every call, with the host theme's attributes
     * copied in.
     */
    @Override
    public Resources.Theme getTheme() {
        return useDll ? DllImpl.get().wrapTheme(super.getTheme()) : super.getTheme();
    }

    /**
     * Until super.onCreate returns, useDll is false, so setup inside it still uses the host's
     * assets, resources and theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on, resources and classes come from the DLL.
        useDll = true;
    }
}
