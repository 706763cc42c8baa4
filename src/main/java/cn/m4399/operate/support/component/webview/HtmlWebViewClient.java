/*
 * Connects the WebView callbacks of an AlWebView to the interceptors and error listener stored on
 * the wrapper. Both are read fresh on every callback, so a later load takes effect without a new
 * client. Navigation requests go through the interceptor array, and load errors reach the listener
 * through notifyError when one is set.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands URLs to the interceptors of its {@link AlWebView} and reports main-page load errors to
 * the web view's error listener.
 */
public class HtmlWebViewClient extends WebViewClient {
    protected final AlWebView webView;

    public HtmlWebViewClient(Context context, AlWebView webView) {
        this.webView = webView;
    }

    /**
     * Each matching interceptor is asked in order; the first that consumes the URL stops loading.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Read on each call, never cached, so it always reflects the latest load.
        UrlInterceptor[] interceptors = webView.interceptors;
        if (null != interceptors && null != url) {
            for (UrlInterceptor interceptor : interceptors) {
                // Null entries are skipped; an interceptor that matches but returns false lets the
                // later ones try.
                if (null != interceptor && interceptor.matches(url) && interceptor.intercept(view, url)) {
                    return true;
                }
            }
        }
        // False lets the WebView load the URL itself.
        return false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The older callback carries no frame information, so every error it reports is passed on.
        notifyError(failingUrl, description);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only the main page counts; failing images or scripts leave the page shown.
        if (request.isForMainFrame()) {
            // This override does not call super, so the framework's default forwarding to the
            // older callback does not happen and a main-frame error is reported once.
            notifyError(request.getUrl().toString(), String.valueOf(error.getDescription()));
        }
    }

    /**
     * Errors are dropped while no listener is set.
     */
    private void notifyError(String url, String description) {
        if (null != webView.errorListener) {
            webView.errorListener.onError(url, description);
        }
    }
}
