/*
 * Full-screen borderless web dialog: the constructor sets a full-screen theme, the html layout,
 * width resource -1 and cancelable on the given params, and initEvents then adapts the window to
 * full screen. Its single JS bridge matches every URL with the m4399 scheme, and intercept returns
 * false for each.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import cn.m4399.operate.DeviceHelper;
import cn.m4399.operate.R;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 全屏无边框的 html 对话框
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(@NonNull Activity activity, String url,
                                AbsDialog.DialogParams params) {
        super(activity, url, 0,
                params.setStyle(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                      .setLayout(R.layout.m4399_ope_support_fragment_html)
                      .setWidthRes(-1)
                      .setCancelable(true));
        setOwnerActivity(activity);
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        DeviceHelper.adaptDialogFullScreen(this);
    }

    @Override
    protected UrlInterceptor[] getJsBridges() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return url.startsWith("m4399://");
            }

            @Override
            public boolean intercept(WebView v, String url) {
                return false;
            }
        }};
    }
}
