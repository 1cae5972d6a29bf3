/*
 * Reflection helpers that build objects through their no-argument constructors. Failures among the
 * caught exceptions are printed and turned into null results instead of being thrown.
 */
package cn.m4399.operate.util;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Instances {

    /**
     * Calls the declared no-argument constructor, even if it is private. Returns null
     * for a null class or when construction fails with one of the caught exceptions.
     */
    public static <T> T newInstance(Class<? extends T> tClass) {
        T obj = null;
        if (tClass != null) {
            try {
                Constructor<?> constructor = tClass.getDeclaredConstructor();
                // Lets private or package-private constructors be called, as the doc above states.
                constructor.setAccessible(true);
                obj = tClass.cast(constructor.newInstance());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Loads the class by name and casts the new object to tClass. A null or empty name returns
     * null without loading anything.
     */
    public static <T> T newInstanceByName(final String className, Class<? extends T> tClass) {
        T obj = null;
        try {
            if (!TextUtils.isEmpty(className)) {
                Class<?> realClass = Class.forName(className);
                Constructor<?> constructor = realClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                // A loaded class that is not a subtype of tClass makes this cast throw
                // ClassCastException, which the catch below does not handle.
                obj = tClass.cast(constructor.newInstance());
            }
        } catch (ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | InvocationTargetException
                | NoSuchMethodException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
