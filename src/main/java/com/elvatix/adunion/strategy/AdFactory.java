/*
 * Caches one platform object per union key, and creates it by reflection from a class name the
 * first time that key is asked for.
 */
package com.elvatix.adunion.strategy;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类名创建平台广告实例, 同一平台广告位(unionKey)复用同一个实例
 */
public abstract class AdFactory<T> {
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    protected T instantiate(String unionKey, String className, Class<T> type) throws Exception {
        T instance = instances.get(unionKey);
        if (instance == null) {
            // With setAccessible, a private no-arg constructor also works. A missing class or
            // constructor, or a wrong type, throws to the caller and nothing is cached.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = type.cast(constructor.newInstance());
            instances.put(unionKey, instance);
        }
        return instance;
    }
}
