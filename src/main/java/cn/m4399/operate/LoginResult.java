/*
 * Keeps the uid and refresh token of a one-key login as immutable values; the private constructor
 * leaves from(TokenResponse) as the only way to build one.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.TokenResponse;

/**
 * Tokens of a successful one-key login, copied from the token-exchange reply.
 */
public class LoginResult {
    private final String uid;
    private final String refreshToken;

    private LoginResult(String uid, String refreshToken) {
        this.uid = uid;
        this.refreshToken = refreshToken;
    }

    public static LoginResult from(TokenResponse response) {
        return new LoginResult(response.getUid(), response.getRefreshToken());
    }

    public String getUid() {
        return uid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
