/*
 * Declares the callback that reports a server's code and message.
 */
package cn.m4399.operate;

/**
 * Result of an exclusive-agent request: the server's code and message.
 */
public interface OpeResultListener {
    void onResult(int code, String message);
}
