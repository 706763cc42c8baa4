/*
 * HtmlWebViewClient filters each URL with matches, then lets intercept decide whether to consume
 * it.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the URLs it matches before the web view loads them.
 */
public interface UrlInterceptor {

    /**
     * intercept is called only when this returns true.
     */
    boolean matches(String url);

    /**
     * @return true when the URL is consumed and must not be loaded
     */
    boolean intercept(WebView view, String url);
}
