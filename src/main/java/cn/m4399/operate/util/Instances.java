package cn.m4399.operate.util;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Instances {

    /**
     * Calls the first declared constructor with no arguments, even if it is private. Returns null
     * for a null class or when construction fails with one of the caught exceptions.
     */
    public static <T> T newInstance(Class<? extends T> tClass) {
        T obj = null;
        if (tClass != null) {
            try {
                Constructor<?> constructor = tClass.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                obj = tClass.cast(constructor.newInstance());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Loads the class by name first. An empty name or an unknown class yields null. A class not
     * assignable to tClass throws ClassCastException.
     */
    public static <T> T newInstanceByName(final String className, Class<? extends T> tClass) {
        T obj = null;
        try {
            if (!TextUtils.isEmpty(className)) {
                Class<?> realClass = Class.forName(className);
                Constructor<?> constructor = realClass.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                obj = tClass.cast(constructor.newInstance());
            }
        } catch (ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | InvocationTargetException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
