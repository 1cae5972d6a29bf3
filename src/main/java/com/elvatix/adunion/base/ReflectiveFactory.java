/*
 * Builds instances of T by class name through reflection. It caches each instance under a
 * caller-chosen key with a weak reference, so the instance is reused while something else still
 * holds it and rebuilt once it has been collected.
 */
package com.elvatix.adunion.base;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ReflectiveFactory<T> {

    private ConcurrentHashMap<String, WeakReference<T>> cache = new ConcurrentHashMap<>();

    protected T instantiate(String clz, Class<T> baseType) throws Exception {
        Class<? extends T> clzz = Class.forName(clz).asSubclass(baseType);
        Constructor<? extends T> ctor = clzz.getDeclaredConstructor();
        // setAccessible lets this call private no-argument constructors.
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    /**
     * Any reflection failure propagates to the caller as an exception: an unknown or null class
     * name, a class that is not a subtype of baseType, or one with no no-argument constructor.
     */
    protected T getOrCreate(String cacheKey, String clz, Class<T> baseType) throws Exception {
        T instance;
        WeakReference<T> weakRef = cache.get(cacheKey);

        if (weakRef != null && weakRef.get() != null) {
            instance = weakRef.get();
        } else {
            instance = instantiate(clz, baseType);
            cache.put(cacheKey, new WeakReference<T>(instance));
        }

        return instance;
    }

}
