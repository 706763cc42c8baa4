/*
 * Tests whether a class can be found. The result is true only for ClassNotFoundException, and a
 * class that is found also gets initialized by Class.forName.
 */
package com.elvatix.library.util;

public class ClassUtils {

    /**
     * 平台SDK的类是否不存在
     */
    public static boolean isClassMissing(String className) {
        try {
            Class.forName(className);
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }
}
