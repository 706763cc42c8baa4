/*
 * Hosts a portrait web page whose chat input is a native EditText below the page, and connects the
 * two through CustomerServiceJs and JavaScript calls. Typing enables or disables the send button
 * and notifies the page. Sending passes the quoted text to the page, clears the field and hides
 * the keyboard. A layout listener on the window's decor view measures how far the visible frame
 * has shrunk, scrolls the content by that amount and records that the keyboard is up, so a touch
 * on the page can hide it. onDestroy restores the configured orientation and removes that
 * listener.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * 客服页面：网页与原生输入框之间的交互。
 */
public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment implements View.OnTouchListener {

    /**
     * Kept so onDestroy can remove the same instance from decorView's observer;
     * createLayoutListener sets it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View decorView;
    private EditText questionInput;
    /**
     * Becomes true once the layout listener sees a positive height difference. Nothing here sets
     * it back to false, so later touches keep asking for the keyboard to hide.
     */
    private boolean keyboardShown;

    private CustomerServiceJs jsBridge;

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_customer_service_fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();
        // Portrait is forced while the page is open; shouldInterceptBack and onDestroy change it
        // again.
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        questionInput = (EditText) rootView.findViewById(R.id.m4399_ope_id_edt_question);
        jsBridge = new CustomerServiceJs(getActivity(), questionInput);
        // Page scripts reach the bridge under the name "android".
        webView.addJsInterface(jsBridge, "android");
        webView.appendUserAgent("State/" + SdkProvider.getInstance().getUser().state
                + " GameKey/" + OperateCenter.getInstance().getConfig().getGameKey());

        webView.setOnTouchListener(this);
        setupViews();
    }

    @Override
    public boolean shouldInterceptBack() {
        // Switches to landscape before the inherited back handling runs, whether or not that
        // handling consumes the back event.
        setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return super.shouldInterceptBack();
    }

    @Override
    public void onDestroy() {
        // Restore orientation at the same time of closing.
        setScreenOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // Both stay null when the activity was not alive during setupViews, because then no
        // listener was added.
        if (decorView != null && layoutListener != null) {
            // API levels before Jelly Bean only offer the older removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            decorView = null;
        }
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (keyboardShown) {
            jsBridge.hideSoftInputFromWindow();
        }
        // Returning false lets the web view still receive the touch after the keyboard is hidden.
        return false;
    }

    @Override
    public void onError(String url, String desc) {
        super.onError(url, desc);
        // hide edit view when error
        findView(R.id.m4399_ope_ll_question).setVisibility(View.GONE);
        errorView.findViewById(R.id.m4399_webview_error_view_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the web view and input row again and reloads entryUrl.
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                findView(R.id.m4399_ope_ll_question).setVisibility(View.VISIBLE);
                webView.loadUrl(entryUrl);
            }
        });
    }

    private void setupViews() {
        final TextView sendButton = (TextView) rootView.findViewById(R.id.m4399_ope_id_tv_send);
        questionInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only when the trimmed text is non-empty, so input made
                // only of spaces cannot be sent.
                sendButton.setEnabled(!TextUtils.isEmpty(questionInput.getText().toString().trim()));
                webView.executeJs("javascript:window.editorInputStatus();");
            }
        });

        // The decor view is read only from a live activity; otherwise keyboard tracking is
        // skipped.
        if (AppChecker.isActivityAlive(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(createLayoutListener(
                    rootView.findViewById(R.id.m4399_ope_id_ll_parent),
                    rootView.findViewById(R.id.m4399_ope_id_ll_content)));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JSONObject.quote escapes quotes, backslashes and newlines so the text becomes a
                // valid JavaScript string literal. For example, a"b becomes "a\"b".
                webView.executeJs("javascript:window.editorRenderData("
                        + JSONObject.quote(questionInput.getText().toString()) + ");");
                questionInput.setText("");
                jsBridge.hideSoftInputFromWindow();
            }
        });
    }

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View parentView, final View contentView) {
        return layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Guards against a layout pass that arrives after onDestroy has cleared decorView.
                if (decorView == null) return;

                Rect r = new Rect();
                // r will be populated with the coordinates of your view that area still visible.
                decorView.getWindowVisibleDisplayFrame(r);

                // Example: with the parent measured at 1920 px and a visible frame of 1100 px, the
                // difference is 820. The content scrolls up 820 px and keyboardShown becomes true.
                // A difference of zero scrolls the content back to the top.
                int heightDiff = parentView.getMeasuredHeight() - r.height();
                contentView.scrollTo(0, heightDiff);
                if (heightDiff > 0) keyboardShown = true;

                // try to scroll the web page to bottom when keyboard is popped up.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.executeJs("javascript:window.editorScrollToBottom(0);");
                    }
                });
            }
        };
    }
}
