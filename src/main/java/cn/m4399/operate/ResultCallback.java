/*
 * Receives a long code with its message.
 */
package cn.m4399.operate;

/**
 * Result of a login step as a code and a message.
 */
public interface ResultCallback {
    void onResult(long code, String message);
}
