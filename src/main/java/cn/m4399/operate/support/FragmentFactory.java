/*
 * Creates objects by reflection through their declared no-argument constructor, even when that
 * constructor is private. Every failure is logged and turned into null.
 */
package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

/**
 * Creates instances through their no-argument constructor, which may be private.
 */
public class FragmentFactory {

    /**
     * Returns null when the class is null or cannot be instantiated.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<? extends T> clazz) {
        if (null == clazz) {
            return null;
        }
        try {
            // A class with no no-argument constructor, an abstract class, or a constructor that
            // throws all end in the catch below.
            Constructor<? extends T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.logErrorAlways("Cannot instantiate %s: %s", clazz.getName(), e);
            return null;
        }
    }
}
