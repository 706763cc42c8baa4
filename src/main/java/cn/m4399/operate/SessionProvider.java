/*
 * create builds a plain Session of the given type for this context's identity.
 */
package cn.m4399.operate;

import android.content.Context;

final class SessionProvider {

    static Session create(Context context, String type) {
        return new Session(context, type);
    }
}
