/*
 * Converts a parsed JSON value to a destination type, and names the classes it handles through
 * accepts.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

/**
 * Turns a parsed JSON value into a value of a destination type that it accepts.
 */
public interface Deserializer {
    boolean accepts(Class<?> destType);

    Object toArray(Object source, Type destType);
}
