/*
 * create builds a TokenSession of the given type for this context's identity.
 */
package cn.m4399.operate;

import android.content.Context;

final class TokenSessionProvider {

    static TokenSession create(Context context, String type) {
        return new TokenSession(context, type);
    }
}
