/*
 * Pairs a session type with the device identity, fetched once from DeviceIdentity when the session
 * is built.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * A session of the given type for this device's identity ({@link DeviceIdentity}).
 */
public class Session {
    public final String type;
    public final SessionInfo identity;

    Session(Context context, String type) {
        this.type = type;
        this.identity = DeviceIdentity.getIdentity(context);
    }
}
