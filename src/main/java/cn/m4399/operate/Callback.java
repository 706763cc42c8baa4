/*
 * Either deliver gets a parsed result, or deliverError gets the raw response.
 */
package cn.m4399.operate;

/**
 * Receives the outcome of an auth chain step ({@link ResultCallback2}).
 */
public interface Callback {
    void deliver(AuthResult result);

    void deliverError(HttpResponse response);
}
