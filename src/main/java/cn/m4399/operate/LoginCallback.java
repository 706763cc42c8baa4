/*
 * Declares the callback that ends a one-key login with its code, message and result.
 */
package cn.m4399.operate;

/**
 * Final result of a one-key login. Code 0 carries a LoginResult; any other code carries null.
 */
public interface LoginCallback {
    void onLoginFinished(long code, String message, LoginResult result);
}
