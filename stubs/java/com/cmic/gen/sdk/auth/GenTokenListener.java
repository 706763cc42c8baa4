package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile sign-in SDK (a sign-in service, not rebuilt here): receives a reply
 * {resultCode, desc, ...}; resultCode 103000 is success.
 */
public interface GenTokenListener {
    void onGetTokenComplete(JSONObject json);
}
