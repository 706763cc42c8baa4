/*
 * Wraps a WebView created in code inside a FrameLayout, with JavaScript and DOM storage on and an
 * HtmlWebViewClient installed. That client reads the errorListener and interceptors fields on each
 * callback, and load sets both. Until load runs, both are null, so every URL loads as is and no
 * error is reported. The same holds if setWebViewClient later replaces that client. The entry URL
 * that load records is the bottom of back navigation for canGoBack, and the remaining methods
 * forward to the inner WebView.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.m4399.operate.R;
import cn.m4399.operate.SdkInitializer;

/**
 * Holds the native WebView (id m4399_native_webview) of a page, its error listener and its URL
 * interceptors.
 */
public class AlWebView extends FrameLayout {
    private final WebView webView;
    /**
     * Package-private so HtmlWebViewClient, in the same package, reads these fields on every
     * callback.
     */
    WebErrorListener errorListener;
    UrlInterceptor[] interceptors;
    /**
     * Set only by load; canGoBack compares against it.
     */
    private String entryUrl;

    public AlWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(R.id.m4399_native_webview);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The client is given this wrapper, not the inner WebView, so a later load changes what
        // the client sees without installing a new client.
        webView.setWebViewClient(new HtmlWebViewClient(context, this));
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Loads the entry page; its errors go to the listener and the URLs it opens pass the
     * interceptors first.
     */
    public void load(String url, WebErrorListener listener, UrlInterceptor[] interceptors) {
        this.errorListener = listener;
        this.interceptors = interceptors;
        this.entryUrl = url;
        loadUrl(url);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Whether there is history to go back to from the given page, the entry page being the
     * bottom.
     */
    public boolean canGoBack(String currentUrl) {
        // On the entry page this returns false even when the WebView holds earlier history.
        return webView.canGoBack() && !TextUtils.equals(currentUrl, entryUrl);
    }

    /**
     * Goes back one page unless the current page is the given one; false when it cannot.
     */
    public boolean tryGoBack(String entryUrl) {
        // Unlike canGoBack, this compares the WebView's own current URL with the argument, not
        // with the stored entry URL; the parameter hides the field.
        if (webView.canGoBack() && !TextUtils.equals(webView.getUrl(), entryUrl)) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void goBack() {
        webView.goBack();
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void executeJs(String script) {
        // The string goes to loadUrl unchanged, so it must carry its own javascript: scheme to run
        // in the current page.
        webView.loadUrl(script);
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void appendUserAgent(String suffix) {
        WebSettings settings = webView.getSettings();
        // Each call appends another space and suffix, so calling twice with the same suffix adds
        // it twice.
        settings.setUserAgentString(settings.getUserAgentString() + " " + suffix);
    }

    /**
     * Files the page links to are handed to the downloader.
     */
    public void setDownloader(final SdkInitializer downloader) {
        // Only the URL is passed on; the user agent, content disposition, MIME type and length are
        // dropped.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                downloader.download(url);
            }
        });
    }
}
