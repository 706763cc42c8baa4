/*
 * Tests the two complaint pages, both with bob logged in. The first is the report dialog, whose
 * WebView URL carries the game's parameters. The second is the feedback page in OperateActivity,
 * which finishes once its page calls the commit handler.
 */
package cn.m4399.operate.extension.ics;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.LoggedInSupport;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.ReportViolationDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComplaintTest extends LoggedInSupport {

    @Test
    public void reportPageCarriesTheGamesParameters() throws Exception {
        // The map entries are URL-encoded and appended at the end of the loaded URL, so "knight 7"
        // becomes "&role=knight%207".
        ComplaintHelper.showReportDialog(activity, Collections.singletonMap("role", "knight 7"));
        ReportViolationDialog report = awaitDialog(ReportViolationDialog.class);
        WebView webView = report.findViewById(R.id.m4399_native_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.contains("type=complaint&sdk_version="));
        assertTrue(url, url.endsWith("&role=knight%207"));
    }

    @Test
    public void feedbackPageClosesOnceTheComplaintIsCommitted() throws Exception {
        FeedbackFragment.openFeedback(activity, false);
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(activity)).setup().get();
        Fragment feedback = page.getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
        WebView webView = feedback.getView().findViewById(R.id.m4399_native_webview);
        // The feedback page loads the complaintAdd type and stays open until its page reports the
        // commit.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("type=complaintAdd"));
        assertFalse(page.isFinishing());

        ((ComplaintsJSHandler) shadowOf(webView).getJavascriptInterface("CommitComplaintsSuccess")).commitSuccess();
        // The finish is checked only after the main looper is idled, since the handler's work runs
        // there.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }
}
