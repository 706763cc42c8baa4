/*
 * accepts tells whether convert handles a given destination type.
 */
package cn.m4399.operate;

public interface TypeConverter {
    boolean accepts(Class<?> destType);

    Object convert(Object o);
}
