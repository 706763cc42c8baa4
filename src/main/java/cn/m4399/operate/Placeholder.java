/*
 * Declares an empty final class with no members or behavior.
 */
package cn.m4399.operate;

public final class Placeholder {
}
