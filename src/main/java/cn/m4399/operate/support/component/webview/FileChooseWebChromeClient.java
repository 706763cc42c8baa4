/*
 * Lets a page's file input pick files through another activity. onShowFileChooser stores the
 * WebView's callback and starts the chooser intent from the fragment. The fragment must forward
 * its onActivityResult here, which answers that callback with the parsed URIs and clears it. At
 * most one callback is pending at a time.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Serves {@code <input type="file">} of a page through the fragment's activity result.
 */
public class FileChooseWebChromeClient extends WebChromeClient {
    /**
     * onActivityResult ignores results with any other request code.
     */
    static final int REQUEST_CHOOSE_FILE = 0x4399;
    private final Fragment fragment;
    /**
     * The WebView's callback waiting for a result; null when no chooser is open.
     */
    private ValueCallback<Uri[]> pending;

    public FileChooseWebChromeClient(Fragment fragment, AlWebView webView) {
        this.fragment = fragment;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A chooser still open gets an empty answer, so the page is not left waiting.
        if (null != pending) {
            pending.onReceiveValue(null);
        }
        // Stored before the activity starts so the result always finds it.
        pending = filePathCallback;
        try {
            fragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CHOOSE_FILE);
        } catch (Exception e) {
            // When no activity can take the intent, the callback is answered at once and cleared,
            // so a later result cannot answer it a second time.
            pending = null;
            filePathCallback.onReceiveValue(null);
        }
        // Returning true tells the WebView this client will answer the callback.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CHOOSE_FILE == requestCode && null != pending) {
            // A cancelled pick comes back from parseResult as null, which the page sees as no file
            // chosen.
            pending.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            // Cleared so each callback is answered only once.
            pending = null;
        }
    }
}
