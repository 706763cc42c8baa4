/*
 * Declares one method that reports whether a value meets the condition.
 */
package cn.m4399.operate.support;

/**
 * A condition on one value.
 *
 * @param <T> the type of the value
 */
public interface Predicate<T> {

    boolean test(T t);
}
