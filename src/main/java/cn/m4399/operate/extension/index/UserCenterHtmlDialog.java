/*
 * Shows a web page in a dialog under a navigation bar with the given title, a back button and a
 * reload tool. When the game box router is installed and the page is not the information center, a
 * URL interceptor sends mobile site links whose last path segment is a positive number to the game
 * box website tab for that number. A title equal to the information center string also switches
 * the container to software rendering. dismiss destroys the inner WebView after the base dialog
 * has closed.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.R;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.app.NavBar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Dialog showing an HTML page under a titled navigation bar.
 */
public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {

    /**
     * Must not be null, because initViews and getJsBridges both call equals on it.
     */
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity ac, String title, String url) {
        super(ac, false, url, 0);
        this.title = title;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Looks up the WebView by id inside the base class's webView field and destroys it after
        // dismissing, so it is not used again after the dialog is gone.
        WebView webView = (WebView) this.webView.findViewById(R.id.m4399_native_webview);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void initViews() {
        // The base class builds the layout first, so the container and nav bar views exist before
        // they are looked up.
        super.initViews();
        View root = findViewById(R.id.m4399_ope_id_ll_container);

        // Disable HW acceleration for the information center.
        if (title.equals(ResourceUtils.getStringById(R.string.m4399_ope_uc_information_center))) {
            root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        new NavBar(root).setTitle(title).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).addTool(R.layout.m4399_ope_extension_nav_tools_single_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single text tool in the nav bar reloads the page instead of closing it.
                reload();
            }
        });
    }

    @Override
    protected UrlInterceptor[] getJsBridges() {

        // No interception for the information center, or when the game box is not installed.
        if (title.equals(ResourceUtils.getStringById(R.string.m4399_ope_uc_information_center))
                || !GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            // Null here means no interceptors for this dialog.
            return null;
        }

        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        // A URL qualifies only when the game center is installed and the URL
                        // contains the mobile page prefix.
                        boolean interceptable = AppChecker.isGameCenterInstalled()
                                && TextUtils.indexOf(url, "http://a.4399.cn/mobile") != -1;
                        if (interceptable) {
                            String host = Uri.parse(url).getLastPathSegment()
                                    .replace(".html", "");
                            // The last path segment, without ".html", must be a positive number,
                            // e.g. "123.html" gives 123 and matches, while "abc.html" or "0.html"
                            // do not.
                            if (TextUtils.isDigitsOnly(host) && Integer.parseInt(host) > 0) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // Parses the id again the same way as matches, e.g. "123.html" opens
                        // website tab 123 in the game box from the owner activity.
                        String host = Uri.parse(url).getLastPathSegment()
                                .replace(".html", "");
                        new GameBoxLauncher().forWebsiteTab(Integer.parseInt(host))
                                .launch(getOwnerActivity());
                        return false;
                    }
                }
        };
    }
}
