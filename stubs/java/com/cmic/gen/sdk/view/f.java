package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile sign-in SDK (a sign-in service, not rebuilt here): the host's loading
 * dialog of the auth page; a shows it while a login runs, b hides it.
 */
public interface f {
    void a(Context context, JSONObject param);

    void b(Context context, JSONObject param);
}
