/*
 * Returns null for a null Context and otherwise hands session creation to SessionProvider; a
 * private path builds token sessions through TokenSessionProvider.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 根据 Context 创建会话对象
 */
public final class SessionFactory {

    public static Session createSession(Context context, String type) {
        if (context == null) {
            return null;
        }
        return SessionProvider.create(context, type);
    }

    private static String nullName() {
        return null;
    }

    private static TokenSession createTokenSession(Context context, String type) {
        if (context == null) {
            return null;
        }
        return TokenSessionProvider.create(context, type);
    }
}
