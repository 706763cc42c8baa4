/*
 * A Session subclass that adds nothing, so its type and identity are built the same way.
 */
package cn.m4399.operate;

import android.content.Context;

public class TokenSession extends Session {

    TokenSession(Context context, String type) {
        super(context, type);
    }
}
