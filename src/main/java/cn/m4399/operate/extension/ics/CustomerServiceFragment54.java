/*
 * Hosts a customer service web page that calls into Java through a "customerService" interface and
 * resizes its container when the soft keyboard appears. initViews sets the orientation from
 * HtmlFullScreenFragment54.orientation, adds the uid to the user agent, wires the nav bar back
 * button and registers a layout listener on the activity's fragment container. On each layout pass
 * the listener compares the visible window height with the root height and sets the container's
 * height to leave room for the keyboard, or for the navigation bar when no keyboard is shown. Back
 * always asks for confirmation; confirming tells the page to close and then finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavBar;

/**
 * 客服系统界面，由js向java交互的页面。
 */
public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {

    private View contentView;
    /**
     * Holds the visible height from the previous adjustment. An unchanged height skips the work,
     * which also stops the listener's own requestLayout from repeating it without end.
     */
    private int lastVisibleHeight;
    /**
     * This is contentView's own layout params object, edited in place; requestLayout applies the
     * change.
     */
    private FrameLayout.LayoutParams contentParams;

    private int getNavigationBarHeight() {
        // -1 means the height has not been measured yet. onResume resets it so the height is read
        // again after each resume.
        if (cachedNavBarHeight == -1) {
            cachedNavBarHeight = NavigationBarHelper.getNavigationBarHeight(false, getContext());
        }
        return cachedNavBarHeight;
    }

    private void adjustLayoutForKeyboard() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int visibleHeight = rect.bottom - rect.top;
        if (visibleHeight == lastVisibleHeight) return;

        final int realWindowHeight = contentView.getRootView().getHeight();
        // Everything the window does not show counts as keyboard height, including system bars.
        final int keyboardHeight = realWindowHeight - visibleHeight;

        // Example: a 2000 px root with a 1200 px visible frame gives 800, which is more than 500,
        // so the height becomes 1200. A 100 px gap from system bars alone falls through to the
        // other branch.
        if (keyboardHeight > (realWindowHeight / 4)) {
            // the view has been resized through due to the keyboard.
            contentParams.height = realWindowHeight - keyboardHeight;
        } else if (AppChecker.isActivityAlive(getActivity())) {
            final boolean hasNavBar = getActivity().findViewById(android.R.id.navigationBarBackground) != null;
            // Counts as landscape if landscape was requested directly, or if the orientation
            // follows the activity behind and the config is not portrait.
            final boolean landscape = getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND && !OperateCenter.getInstance().getConfig().isPortrait();
            // In portrait with a visible navigation bar background, the bar height is subtracted;
            // in every other case the container fills the whole root height.
            if (hasNavBar && !landscape) {
                // do not take the navigation bar into account, adjusting its layout params.
                contentParams.height = realWindowHeight - getNavigationBarHeight();
            } else {
                contentParams.height = realWindowHeight;
            }
        }
        // This runs even when neither branch changed the height, such as when the activity is no
        // longer alive, and the new visible height is recorded in every case.
        contentView.requestLayout();
        lastVisibleHeight = visibleHeight;
    }

    private int cachedNavBarHeight = -1;

    @Override
    protected void initViews() {
        super.initViews();

        final String orientation = HtmlFullScreenFragment54.orientation;
        // Any value other than "port" or "land" leaves the orientation unchanged.
        if ("port".equals(orientation)) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(orientation)) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        webView.addJsInterface(new CustomerServiceInterface(), "customerService");
        webView.appendUserAgent("Uid/" + SdkProvider.getInstance().getUser().uid);

        final View mNavigationBar = findView(R.id.m4399_navigation_bar);
        if (mNavigationBar != null) {
            new NavBar(mNavigationBar)
                    .setOnBackClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The nav bar back button goes through the same confirmation as the
                            // system back key.
                            shouldInterceptBack();
                        }
                    });
        }

        bindKeyboardListener();
    }

    @Override
    public boolean shouldInterceptBack() {
        // The negative button is labelled confirm and closes the page; the positive button is
        // labelled cancel and only dismisses the dialog.
        new ConfirmDialog(getActivity(),
                new AbsDialog.DialogParams()
                        .setNegativeButton(R.string.m4399_action_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The page is told to close before the activity finishes.
                                webView.executeJs("javascript:window.IM.SDKServer.closeByWindow()");
                                closeActivity();
                            }
                        })
                        .setMessage(R.string.m4399_ope_customer_54_return_title)
                        .setPositiveButton(R.string.m4399_action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }))
                .show();
        // Always returns true, so the back event is consumed; the page closes only through the
        // confirm button.
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_fragment_html;
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume so getNavigationBarHeight measures again.
        cachedNavBarHeight = -1;
        super.onResume();
    }

    public void bindKeyboardListener() {
        if (AppChecker.isActivityAlive(getActivity())) {
            contentView = getActivity().findViewById(R.id.m4399_fragment_container);
            // Without the container no listener is added and contentParams stays null.
            // adjustLayoutForKeyboard runs only from that listener.
            if (contentView == null) return;
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            adjustLayoutForKeyboard();
                        }
                    });
            // The cast requires the container's parent to hand out FrameLayout.LayoutParams; any
            // other type throws ClassCastException.
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }
    }

    @Keep
    private class CustomerServiceInterface {

        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
