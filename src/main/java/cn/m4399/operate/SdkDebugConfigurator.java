/*
 * configure always writes the debug flag into the Sdk options, so passing false also clears it.
 * Only when the flag is true does it start debug logging and allow WebView remote debugging.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Sdk;

/**
 * Applies the game's debug switch at init: debug logs and debuggable web pages.
 */
class SdkDebugConfigurator {

    void configure(Activity activity, boolean debugEnabled) {
        Sdk.getOptions().setDebuggable(debugEnabled);
        if (!debugEnabled) {
            return;
        }
        Sdk.initLogger(SdkProvider.SDK_NAME, "debug");
        // setWebContentsDebuggingEnabled exists from API 19, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
