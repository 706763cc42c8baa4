/*
 * Callers pass one raw JSON element and the target component type, and get back a value ready to
 * store in an array of that type.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.lang.reflect.Array;

/**
 * Converts one element of a JSON array to an array's component type: numbers to the wanted number
 * type, nested arrays through {@link ArrayTypeAdapter}, null to null or the primitive default.
 */
final class ArrayElementConverter {

    static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            // Reads slot 0 of a fresh one-element array of that type, which gives its default: 0
            // for int, false for boolean.
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        if (type.isArray()) {
            return new ArrayTypeAdapter().toArray(value, type);
        }
        if (type == String.class) {
            return value.toString();
        }
        // Narrows through Number's methods, so 3.9 becomes 3 for int; boolean and char targets
        // fall through and get the Number back.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        }
        return value;
    }
}
