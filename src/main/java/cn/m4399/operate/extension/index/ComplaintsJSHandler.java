/*
 * Passes the page's submit signal from the JavaScript bridge to a listener on the main thread.
 */
package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * Bridge "CommitComplaintsSuccess" of the complaint and feedback pages: the page calls it once a
 * complaint is submitted.
 */
public class ComplaintsJSHandler {
    private ComplaintListener listener;

    public void setListener(ComplaintListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    @Keep
    public void commitSuccess() {
        // Bridge calls come off the UI thread; the listener closes pages, so it runs on it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, not at the bridge call, so the
                // one set at that moment is told; with none set the signal is dropped.
                if (listener != null) {
                    listener.onCommitSuccess();
                }
            }
        });
    }

    public interface ComplaintListener {
        void onCommitSuccess();
    }
}
