/*
 * Hosts a web page in an AbsFragment that can sit in an activity or be shown as a dialog.
 * FragmentBuilder collects URL, title, orientation and navigation mode into an arguments bundle,
 * then shows the fragment as a dialog, places it in an AbsActivity, or starts an activity with it
 * as entry fragment. On creation the URL is read from the arguments; initViews builds the nav bar,
 * applies any orientation and installs web and chrome clients; onViewCreated then loads the page.
 * Back and close go through handleBack, which dismisses in dialog mode and otherwise delegates to
 * the activity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.HtmlWebViewClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;

public class HtmlFragment extends AbsFragment implements WebErrorListener {
    /**
     * Argument keys written by FragmentBuilder and read in checkState, createNavBar and initViews.
     */
    static final String KEY_URL = "HtmlFragment.KEY_ENTRY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    static final String KEY_ORIENTATION = "HtmlFragment.KEY_ORIENTATION";
    protected String entryUrl;
    protected AlWebView webView;
    protected View errorView;
    /**
     * Created in initViews; onActivityResult forwards results to it.
     */
    private FileChooseWebChromeClient chromeClient;
    /**
     * Set in initViews before the page loads; the web client and onError call into it.
     */
    private NavBar navBar;

    /**
     * Use {@link #builder} to create Fragment.
     */
    public HtmlFragment() {
        super();
    }

    public static FragmentBuilder builder() {
        return new FragmentBuilder();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_fragment_html;
    }

    private NavBar createNavBar() {
        final int navMode;
        if (null != getArguments()) {
            // Missing arguments mean no nav bar (mode 2), while arguments lacking the key default
            // to mode 0, the outside bar.
            navMode = getArguments().getInt(KEY_NAVIGATION, 0);
        } else {
            navMode = 2;
        }

        // 0: navigation bar outside the page, 1: inside the page, others: no navigation bar
        final boolean useNavigation = navMode == 1
                || navMode == 0;
        if (!useNavigation) {
            return new NavBar.EmptyNavBar(getContext());
        }

        final boolean in = navMode == 1;
        final ViewStub stub = findView(in ? R.id.m4399_webview_stub_inside_nav
                : R.id.m4399_webview_stub_outside_nav);
        stub.inflate();
        // Unlike HtmlDialog, the bar wraps rootView rather than the inflated bar view.
        final NavBar navBar = new NavBar(rootView);
        final String title = getTitle();
        // Only the outside bar shows a title, and only a non-empty one.
        if (navMode == 0 && !TextUtils.isEmpty(title)) {
            navBar.setTitle(title);
        }
        return navBar;
    }

    private void setupBackButton() {
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    @Override
    protected boolean checkState() {
        // Caches the URL, an empty string when arguments or the key are missing; runs from
        // onCreate as well as onCreateView and always passes.
        entryUrl = null != getArguments() ? getArguments().getString(KEY_URL, "") : "";
        return true;
    }

    @Override
    protected void initViews() {
        navBar = createNavBar();
        // A Configuration orientation given to the builder: 1 portrait, 2 landscape.
        int orientation = null != getArguments() ? getArguments().getInt(KEY_ORIENTATION, 0) : 0;
        // ORIENTATION_LANDSCAPE (2) locks landscape, any other nonzero value such as 3 locks
        // portrait, and 0 leaves the activity's orientation alone.
        if (0 != orientation) {
            setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE == orientation
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView = (AlWebView) findView(R.id.m4399_webview_parent);
        webView.setWebViewClient(new HtmlWebViewClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Checked on every finished page: with history, back steps the page and close runs
                // handleBack; at the root, back runs handleBack.
                if (webView.canGoBack(url)) {
                    navBar.setOnBackClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleBack();
                        }
                    });
                } else {
                    setupBackButton();
                }

                super.onPageFinished(view, url);
            }
        });
        // Built with this fragment, which forwards activity results to it through
        // onActivityResult.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    protected UrlInterceptor[] getJsBridges() {
        return new UrlInterceptor[0];
    }

    /**
     * Dialog mode is detected by getDialog being non-null; then the dialog is dismissed, otherwise
     * the activity handles back.
     */
    protected void handleBack() {
        if (null != getDialog()) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does not call super, so results go only to the chrome client.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the URL here too, so entryUrl is set before any view work.
        checkState();
        // The style takes effect only when shown as a dialog; the theme comes from the SDK
        // options.
        setStyle(STYLE_NORMAL, Sdk.getOptionsThemeResId());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so back key and outside touches do not dismiss; closing goes through the
        // nav bar.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (null != window) {
            window.setWindowAnimations(Sdk.getOptions().windowAnimations);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // webView is null when the view was never created.
        if (null != webView) {
            final WebView webView = (WebView) this.webView.findViewById(R.id.m4399_native_webview);
            if (null != webView) {
                webView.destroy();
            }
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has run initViews, so the clients are installed before the first
        // request; super is not called.
        webView.load(entryUrl, this, getJsBridges());
    }

    @Override
    public void onError(String url, String description) {
        if (null == errorView) {
            final ViewStub stub = findView(R.id.m4399_webview_stub_error_view);
            errorView = stub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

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
                // Opens the system settings screen so the user can check the network.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Each build creates a new fragment instance with this builder's class and args bundle.
     */
    public static class FragmentBuilder {
        protected Class<? extends HtmlFragment> fragmentClass;
        protected final Bundle args;

        protected FragmentBuilder() {
            fragmentClass = HtmlFragment.class;
            args = new Bundle();
        }

        public FragmentBuilder fragment(Class<? extends HtmlFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public FragmentBuilder url(final String url) {
            args.putString(KEY_URL, url);
            return this;
        }

        public FragmentBuilder title(final String title) {
            args.putString(AbsFragment.TITLE_KEY, title);
            return this;
        }

        public void show(FragmentActivity activity) {
            // Shows as a dialog tagged with the fragment class name.
            build().show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }

        public FragmentBuilder title(final Integer titleRes) {
            // Stored as int under the same key as title(String), so getTitle prefers it; a null Integer
            // throws on unboxing.
            args.putInt(AbsFragment.TITLE_KEY, titleRes);
            return this;
        }

        public FragmentBuilder orientation(int orientation) {
            args.putInt(HtmlFragment.KEY_ORIENTATION, orientation);
            return this;
        }

        /**
         * 0 puts the bar outside the page, 1 inside, any other value gives no navigation bar.
         */
        public FragmentBuilder setNavigation(int navMode) {
            args.putInt(HtmlFragment.KEY_NAVIGATION, navMode);
            return this;
        }

        public AbsFragment build() {
            // May return null when FragmentFactory cannot create the class.
            return AbsFragment.create(fragmentClass, args);
        }

        public void addTo(final @Nullable FragmentActivity context, final boolean withHistory) {
            // A null context or one that is not an AbsActivity is ignored without notice.
            if (context instanceof AbsActivity) {
                final AbsFragment fragment = build();
                ((AbsActivity) context).replaceFragment(fragment, withHistory);
            }
        }

        public void addTo(@Nullable FragmentActivity context) {
            if (context instanceof AbsActivity) {
                final AbsFragment fragment = build();
                ((AbsActivity) context).addFragment(fragment);
            }
        }

        /**
         * Start an activity, and show this Fragment if is a Html one.
         */
        public void start(@NonNull final Activity context, final Class<? extends AbsActivity> activity) {
            // Uses a full-screen theme without a title bar.
            startWithTheme(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen, activity);
        }

        public void startWithTheme(@NonNull final Activity context, int theme, final Class<? extends AbsActivity> activity) {
            // Passes the fragment class as entry fragment and the args as extras, from which the
            // started activity creates the fragment.
            AbsActivity.createBuilder(context, activity)
                    .setEntryFragment(fragmentClass)
                    .setTheme(theme)
                    .setExtras(args)
                    .start();
        }
    }
}
