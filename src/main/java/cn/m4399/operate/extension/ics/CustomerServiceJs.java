/*
 * Exposes methods that page scripts can call, and runs their effects on the main thread. Each
 * action method wraps a numeric code and an optional string in a Message for a main-looper
 * Handler. The handler shows the keyboard, opens the feedback page, closes back to the game, opens
 * an address in a full-screen web fragment, or opens the dialer. device answers directly with the
 * device info JSON. CustomerServiceFragment also calls the show and hide keyboard helpers.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.app.HtmlFragment;

@Keep
public class CustomerServiceJs {

    private final EditText edtQuestion;
    private final FragmentActivity fragmentActivity;
    private Message message;

    public CustomerServiceJs(FragmentActivity fragmentActivity, EditText editText) {
        this.fragmentActivity = fragmentActivity;
        this.edtQuestion = editText;
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so work on views and the activity is
     * posted to the main looper here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Both fields are final, so this check only matters if the object was built with
            // nulls.
            if (fragmentActivity == null || edtQuestion == null) return;

            // The codes map as follows: 0 inputQuestion, 1 startFeedback, 2 backToGame, 3
            // startPage, 4 makePhone. Any other code is ignored.
            if (msg.what == 0) {
                showSoftInputFromWindow();
            } else if (msg.what == 1) {
                showFeedbackFullScreenDialog();
            } else if (msg.what == 2) {
                DialogHelper.sendCloseBroadcast(fragmentActivity);
                fragmentActivity.finish();
            } else if (msg.what == 3) {
                HtmlFragment.builder().fragment(HtmlFullScreenFragment.class)
                        .url((String) msg.obj)
                        .start(fragmentActivity, OperateActivity.class);
            } else if (msg.what == 4) {
                // ACTION_DIAL only fills in the number in the dialer; the user still places the
                // call. A null phone produces "tel:null".
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                //启动
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(phoneIntent);
            }
        }
    };

    @JavascriptInterface
    public void inputQuestion() {
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void backToGame() {
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startPage(String url) {
        message = new Message();
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void makePhone(String phone) {
        message = new Message();
        message.what = 4;
        message.obj = phone;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String device() {
        // Runs on the calling thread rather than through the handler, because it only returns a
        // string.
        return SdkProvider.getInstance().getDeviceInfoJson();
    }

    void showSoftInputFromWindow() {
        if (edtQuestion == null) return;

        // Made focusable in touch mode so that requestFocus succeeds and the keyboard can attach
        // to the field.
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        // The cursor goes after the existing text, so typing continues at the end.
        edtQuestion.setSelection(edtQuestion.length());
        InputMethodManager imm = (InputMethodManager) (edtQuestion.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null) imm.showSoftInput(edtQuestion, 0);
    }

    void hideSoftInputFromWindow() {
        if (edtQuestion == null) return;

        InputMethodManager imm = (InputMethodManager) (edtQuestion.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null) imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        // After the keyboard hides, the cursor moves back to the start of the text.
        edtQuestion.setSelection(0);
    }

    private void showFeedbackFullScreenDialog() {
        // Uses TYPE_COMPLAINT_ADD. If the request fails, ComplaintHelper shows a toast and no page
        // opens.
        ComplaintHelper.requestComplaintInfo(fragmentActivity, ComplaintHelper.TYPE_COMPLAINT_ADD, new Callback<ComplaintHelper.ComplaintInfo>() {
            @Override
            public void onResult(AlResult<ComplaintHelper.ComplaintInfo> result) {
                final ComplaintHelper.ComplaintInfo info = result.data();
                if (info == null) return;
                HtmlFragment.builder().fragment(FeedbackFragment.class)
                        .title(info.title)
                        .url(UrlUtils.appendQueryParam(
                                info.url,
                                "sdk_version=" + SdkProvider.getVersion()))
                        .start(fragmentActivity, OperateActivity.class);
            }
        });
    }
}
