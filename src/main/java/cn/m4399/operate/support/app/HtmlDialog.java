/*
 * Shows a web page inside a dialog. initEvents builds the navigation bar from navMode (0 outside
 * the page, 1 inside, anything else none, with the title set on the dialog instead), then installs
 * a client that after each finished page points the back button at web history when the view can
 * go back and otherwise at closing the dialog. Load failures swap the web view for a lazily
 * inflated error view offering retry and system settings. The native WebView is destroyed when the
 * dialog leaves the window.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.HtmlWebViewClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;

public class HtmlDialog extends AbsDialog implements WebErrorListener {
    /**
     * Navigation mode fixed at construction; createNavBar interprets it.
     */
    private final int navMode;
    protected final String entryUrl;
    protected AlWebView webView;
    protected View errorView;
    /**
     * Assigned in initEvents; onPageFinished and onError rely on it being set before they run.
     */
    private NavBar navBar;

    public HtmlDialog(@NonNull Activity context, String entryUrl, int navMode, DialogParams params) {
        super(context, params);
        this.entryUrl = entryUrl;
        this.navMode = navMode;
    }

    private NavBar createNavBar() {
        // 0: navigation bar outside the page, 1: inside the page, others: no navigation bar
        boolean useNavigation = navMode == 1
                || navMode == 0;
        if (!useNavigation) {
            if (null != params.title) {
                setTitle(params.title);
            }
            if (params.messageRes > 0) {
                setTitle(params.messageRes);
            }
            // A bar with no views, so later listener calls need no null checks.
            return new NavBar.EmptyNavBar(getContext());
        }

        final boolean in = navMode == 1;
        final ViewStub stub = (ViewStub) findViewById(in ? R.id.m4399_webview_stub_inside_nav
                : R.id.m4399_webview_stub_outside_nav);
        // The inflated stub supplies the bar view that NavBar then wraps by its id.
        stub.inflate();
        final NavBar navBar = new NavBar(findViewById(R.id.m4399_navigation_bar));
        // Only the outside bar gets a title here, with messageRes applied last when both title and
        // resource are set.
        if (!in) {
            if (null != params.title) {
                navBar.setTitle(params.title);
            }
            if (params.messageRes > 0) {
                navBar.setTitle(Integer.valueOf(params.messageRes));
            }
        }
        return navBar;
    }

    private void setupBackButton() {
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    @Override
    protected void initViews() {
        applyWindowWidth();
    }

    @Override
    protected void initEvents() {
        navBar = createNavBar();

        webView = (AlWebView) findViewById(R.id.m4399_webview_parent);
        webView.setWebViewClient(new HtmlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Checked on every finished page: with history, back steps the page and a separate
                // close button dismisses; at the root, back dismisses.
                if (webView.canGoBack(url)) {
                    navBar.setOnBackClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDialog();
                        }
                    });
                } else {
                    setupBackButton();
                }

                super.onPageFinished(view, url);
            }
        });
        // Loading starts last, once the client and nav bar are in place, so the first page's
        // callbacks find them.
        webView.load(entryUrl, this, getJsBridges());
    }

    protected UrlInterceptor[] getJsBridges() {
        return new UrlInterceptor[0];
    }

    /**
     * Both the back and close buttons go through here, so an override changes both.
     */
    protected void closeDialog() {
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The native WebView inside the AlWebView container is destroyed once the dialog is
        // detached.
        final WebView webView = (WebView) this.webView.findViewById(R.id.m4399_native_webview);
        if (null != webView) {
            webView.destroy();
        }
    }

    /**
     * Looks the container up itself so it can be called before initEvents assigns webView.
     */
    protected void addJsInterface(Object o, String name) {
        webView = (AlWebView) findViewById(R.id.m4399_webview_parent);
        webView.addJsInterface(o, name);
    }

    @Override
    public void onError(String url, String description) {
        // The error view is inflated once and reused on later failures.
        if (null == errorView) {
            final ViewStub stub = (ViewStub) findViewById(R.id.m4399_webview_stub_error_view);
            errorView = stub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Back now closes the dialog, since the web history is no longer visible.
        setupBackButton();
        errorView.findViewById(R.id.m4399_webview_error_view_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retry loading the entry page
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // Retry reloads the entry URL, not the page that failed.
                webView.loadUrl(entryUrl);
            }
        });

        errorView.findViewById(R.id.m4399_webview_error_view_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }
}
