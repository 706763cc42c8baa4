/*
 * Checks HtmlFragment hosted in OperateActivity. A builder starts the host from a caller activity,
 * and the test builds that host from the recorded intent. ClosingPage adds one URL interceptor
 * that records what it takes. The tests check the navigation bar, the first URL loaded, which URLs
 * the interceptor takes, and how the error view shows and retries.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlFragmentTest {
    /**
     * Static because the fragment is created from its class, so it cannot reach the test instance.
     * setUp clears it so tests never see each other's URLs.
     */
    static final List<String> intercepted = new ArrayList<>();

    /**
     * Must be a public static class so it can be created from its class name.
     */
    public static class ClosingPage extends HtmlFragment {
        @Override
        protected UrlInterceptor[] getJsBridges() {
            return new UrlInterceptor[]{new UrlInterceptor() {
                @Override
                public boolean matches(String url) {
                    return url.startsWith("m4399://");
                }

                @Override
                public boolean intercept(WebView view, String url) {
                    intercepted.add(url);
                    // Returning true marks the URL as handled. The assertion below shows this
                    // becomes shouldOverrideUrlLoading's result.
                    return true;
                }
            }};
        }
    }

    private Activity caller;

    @Before
    public void setUp() {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()));
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        intercepted.clear();
    }

    /**
     * The builder only records a start on the caller. The intent is taken here, checked to target
     * OperateActivity, and used to build the host by hand.
     */
    private OperateActivity start(HtmlFragment.FragmentBuilder builder) {
        builder.start(caller, OperateActivity.class);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
    }

    @Test
    public void startedPageShowsNavBarAndHandsUrlsToInterceptor() {
        OperateActivity host = start(HtmlFragment.builder().fragment(ClosingPage.class)
                .title("Help").url("https://m.example/help.html"));

        View bar = host.findViewById(R.id.m4399_navigation_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Help", ((TextView) bar.findViewById(R.id.m4399_nav_title)).getText().toString());
        WebView web = host.findViewById(R.id.m4399_native_webview);
        assertEquals("https://m.example/help.html", shadowOf(web).getLastLoadedUrl());

        // The custom scheme is overridden and recorded, while the https URL returns false and is
        // not recorded, so the list holds only the first.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "m4399://close"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.example/next.html"));
        assertEquals("[m4399://close]", intercepted.toString());
    }

    @Test
    public void loadErrorShowsErrorViewAndRetryReloadsEntry() {
        OperateActivity host = start(HtmlFragment.builder().fragment(ClosingPage.class)
                .url("https://m.example/help.html"));
        WebView web = host.findViewById(R.id.m4399_native_webview);
        // Reports a load failure for the entry URL straight through the WebViewClient. The error
        // code -2 is passed unchanged.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://m.example/help.html");

        View error = host.findViewById(R.id.m4399_webview_error_view_container);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.m4399_webview_parent).getVisibility());

        // Another page is loaded first, so the URL check after retry proves the entry URL was
        // reloaded and did not just remain from before.
        web.loadUrl("about:blank");
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("https://m.example/help.html", shadowOf(web).getLastLoadedUrl());
    }
}
