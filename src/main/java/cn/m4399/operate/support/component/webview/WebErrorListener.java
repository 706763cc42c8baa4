/*
 * Receives the failing URL and the WebView's error description.
 */
package cn.m4399.operate.support.component.webview;

/**
 * Told when a page of an {@link AlWebView} fails to load.
 */
public interface WebErrorListener {

    void onError(String url, String description);
}
