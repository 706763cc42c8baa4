/*
 * Tests the customer-service pages shown in OperateActivity, each started from the game activity.
 * These are the plain fragment, which has a native question box and a script bridge named
 * "android", and CustomerServiceFragment54, which HtmlFullScreenFragment54.show opens when given
 * options. A third test covers the feedback page that the service page can start. open() builds
 * the activity from the intent the previous step started and stores the page and its WebView in
 * fields the assertions then read, so it must follow a start call.
 */
package cn.m4399.operate.extension.ics;

import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.LoggedInSupport;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends LoggedInSupport {
    /**
     * Both the builder path and show() open this same service URL.
     */
    private static final String URL = "https://m.gameapi.example/h5/page.html?type=service";
    private OperateActivity page;
    private WebView webView;

    private Fragment open() throws Exception {
        page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(activity)).setup().get();
        Fragment fragment = page.getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
        webView = fragment.getView().findViewById(R.id.m4399_native_webview);
        return fragment;
    }

    @Test
    public void nativeInputBoxFeedsThePageAndThePageLeadsBackToGame() throws Exception {
        HtmlFullScreenFragment54.builder().fragment(CustomerServiceFragment.class).url(URL)
                .start(activity, OperateActivity.class);
        assertTrue(open() instanceof CustomerServiceFragment);
        // The WebView's user agent ends with the signed-in user's state and the game key, here
        // "State/s-bob GameKey/g1".
        assertTrue(webView.getSettings().getUserAgentString().endsWith("State/s-bob GameKey/g1"));

        EditText question = page.findViewById(R.id.m4399_ope_id_edt_question);
        question.setText("Where is \"my\" order?");
        assertTrue(page.findViewById(R.id.m4399_ope_id_tv_send).isEnabled());
        // The page gets the text just before the box is cleared.
        final String[] sent = new String[1];
        question.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing the box after sending fires beforeTextChanged, so the last URL recorded
                // here is the script that send loaded.
                sent[0] = shadowOf(webView).getLastLoadedUrl();
            }
        });
        page.findViewById(R.id.m4399_ope_id_tv_send).performClick();
        // Quotes in the question are backslash-escaped inside the string passed to
        // window.editorRenderData.
        assertEquals("javascript:window.editorRenderData(\"Where is \\\"my\\\" order?\");", sent[0]);
        assertEquals("", question.getText().toString());

        ((CustomerServiceJs) shadowOf(webView).getJavascriptInterface("android")).backToGame();
        // The bridge's backToGame finishes the page once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    @Test
    public void imServiceTakesTheOrientationAndClosesAfterConfirming() throws Exception {
        // The "land" orientation option makes the page request landscape.
        new HtmlFullScreenFragment54().show(activity, URL, new JSONObject().put("orientation", "land"));
        assertTrue(open() instanceof CustomerServiceFragment54);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());

        // Pressing back asks for confirmation instead of finishing the page.
        page.onBackPressed();
        ConfirmDialog confirm = awaitDialog(ConfirmDialog.class);
        assertFalse(page.isFinishing());
        // Confirming loads the page's close script and then finishes the activity.
        confirm.findViewById(R.id.m4399_id_tv_positive).performClick();
        assertEquals("javascript:window.IM.SDKServer.closeByWindow()", shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageStartsTheFeedbackPageWhichClosesOnCommit() throws Exception {
        HtmlFullScreenFragment54.builder().fragment(CustomerServiceFragment.class).url(URL)
                .start(activity, OperateActivity.class);
        open();
        ((CustomerServiceJs) shadowOf(webView).getJavascriptInterface("android")).startFeedback();
        ShadowLooper.idleMainLooper();
        OperateActivity service = page;
        // The feedback page is started from the service page, not the game activity, so
        // awaitStarted reads from service.
        page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(service)).setup().get();
        Fragment feedback = page.getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
        assertTrue(feedback instanceof FeedbackFragment);
        webView = feedback.getView().findViewById(R.id.m4399_native_webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("type=complaintAdd&sdk_version="));

        ((ComplaintsJSHandler) shadowOf(webView).getJavascriptInterface("CommitComplaintsSuccess")).commitSuccess();
        // As in ComplaintTest, the feedback page finishes after its commit handler is called and
        // the looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }
}
