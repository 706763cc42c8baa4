/*
 * Drives each verification dialog that VerifyDialogLauncher picks from a parsed VerifyModel: SMS
 * code, slider jigsaw, ordered click captcha and a kill-process alert. The tests read the answers
 * the server recorded in its state map (captcha digits, sent SMS code, hole offset, click points)
 * and feed them back through the dialog's views. A pass therefore shows the dialog submitted
 * exactly what was entered. Results collect in box through into(box), so an empty box means the
 * dialog has not finished.
 */
package cn.m4399.operate.account.verify;

import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountTestSupport;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyDialogsTest extends AccountTestSupport {
    private static final String PHONE = "13800138000";
    /**
     * Filled by the launcher's callback; each test checks it for emptiness, its first result or
     * its size.
     */
    private final List<AlResult<RetValue>> box = new ArrayList<>();

    private void launch(String json) throws Exception {
        VerifyModel model = new VerifyModel();
        // The type field selects the dialog (1, 7, 0 or 3 below), and the second argument is
        // passed along with the JSON.
        model.parse(new JSONObject(json), "verify first");
        new VerifyDialogLauncher().showVerifyDialog(activity, model, "", into(box));
    }

    /**
     * Waits with the clock running (animations and delays need it) for a state key of the prefix
     * other than the old one, and gives it.
     */
    private String awaitKey(String prefix, String old) throws Exception {
        // Up to 300 rounds, each advancing the clock 50 ms and sleeping 10 ms. Keys are checked
        // before advancing, so a key already present is returned at once, and passing the previous
        // key as old waits for the next captcha.
        for (int i = 0; i < 300; i++) {
            for (String key : server.state.keySet()) {
                if (key.startsWith(prefix) && !key.equals(old)) {
                    return key;
                }
            }
            // idleFor moves the fake clock forward, which the idleMainLooper of the other waits
            // does not do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix);
    }

    private void awaitVisible(final View view) throws Exception {
        waitFor("a loaded captcha", new Condition() {
            @Override
            public boolean holds() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Matches only the latest toast, so an earlier toast with the same text would also satisfy it.
     */
    private static void toast(final String text) throws Exception {
        waitFor(text, new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void smsFlowSendsACodeAndTakesOnlyThatCode() throws Exception {
        launch("{\"type\":1}");
        SmsVerifyDialog dialog = awaitDialog(SmsVerifyDialog.class);
        ((EditText) dialog.findViewById(R.id.m4399_sms_verify_phone_number)).setText(PHONE);
        dialog.findViewById(R.id.m4399_sms_verify_code_btn).performClick();
        final SMSCaptchaDialog captcha = awaitDialog(SMSCaptchaDialog.class);
        awaitVisible(captcha.findViewById(R.id.m4399_ope_sms_verify_pic_view));

        // The user types the digits of the picture.
        String digits = (String) server.state.get(awaitKey("captcha:", null));
        ((EditText) captcha.findViewById(R.id.m4399_ope_sms_verify_dialog_editor)).setText(digits);
        captcha.findViewById(R.id.m4399_ope_sms_verify_dialog_confirm_btn).performClick();
        String sent = (String) server.state.get(awaitKey("sms:" + PHONE, null));
        // The server keeps the code before its answer reaches the dialog.
        waitFor("the sent code's answer", new Condition() {
            @Override
            public boolean holds() {
                return !captcha.isShowing();
            }
        });
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.m4399_sms_verify_down_timer_text).getVisibility());

        EditText code = dialog.findViewById(R.id.m4399_sms_verify_sms_code);
        // Changes only the first digit so the wrong code keeps its length: 482913 becomes 182913,
        // and 123456 becomes 223456.
        code.setText(sent.startsWith("1") ? "2" + sent.substring(1) : "1" + sent.substring(1));
        dialog.findViewById(R.id.m4399_ope_sms_verify_confirm_btn).performClick();
        toast("Wrong SMS code");
        // A wrong code shows a toast and leaves the dialog open with nothing in box.
        assertTrue(box.isEmpty() && dialog.isShowing());

        code.setText(sent);
        dialog.findViewById(R.id.m4399_ope_sms_verify_confirm_btn).performClick();
        AlResult<RetValue> result = await(box);
        assertTrue(result.success());
        assertEquals(PHONE, result.data().get("phone"));
        assertEquals(sent, result.data().get("sms_code"));
        assertEquals("1", result.data().get("type"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void smsDialogRefusesAnEmptyPhone() throws Exception {
        launch("{\"type\":7}");
        SmsVerifyDialog dialog = awaitDialog(SmsVerifyDialog.class);
        ((EditText) dialog.findViewById(R.id.m4399_sms_verify_sms_code)).setText("123456");
        dialog.findViewById(R.id.m4399_ope_sms_verify_confirm_btn).performClick();
        assertEquals(activity.getString(R.string.m4399_ope_verify_sms_phone_number_err_text),
                ShadowToast.getTextOfLatestToast());

        // Asking a code for no phone gets the server's refusal dialog.
        dialog.findViewById(R.id.m4399_sms_verify_code_btn).performClick();
        awaitDialog(ConfirmDialog.class);
        assertTrue(box.isEmpty());
    }

    @Test
    public void sliderPassesOnlyAtTheHole() throws Exception {
        launch("{\"type\":0,\"url\":\"https://m.sdkapi.example/captcha/jigsaw-get.html\"}");
        BlockCaptchaDialog dialog = awaitDialog(BlockCaptchaDialog.class);
        BlockVerifyLayout layout = dialog.findViewById(R.id.m4399_block_captcha_layout);
        BlockContainer view = dialog.findViewById(R.id.m4399_seek_captcha_view);
        awaitVisible(view);
        // View width used to turn captcha offsets into slider progress.
        int w = view.getW();

        // Let go at the start: it fails, slides back and loads a new captcha.
        String first = awaitKey("jigsaw:", null);
        // Releasing at w/12 (45 for w=544) with no hole offset must fail and load a new captcha.
        layout.onProgressChanged(w / 12);
        layout.onTouchEnd();
        String second = awaitKey("jigsaw:", first);
        awaitVisible(view);
        assertTrue(box.isEmpty());

        int x = (Integer) server.state.get(second);
        // Scales the hole's x from the 544-wide image to the view and adds the same w/12 base.
        // With x=200 and w=544 that is 200 + 45 = 245.
        layout.onProgressChanged(x * w / 544 + w / 12);
        layout.onTouchEnd();
        AlResult<RetValue> result = await(box);
        assertTrue(result.success());
        // substring(7) strips the 7-character "jigsaw:" prefix, leaving the captcha id.
        assertEquals(second.substring(7), result.data().get("captcha_id"));
        assertTrue(result.data().get("v_token").startsWith("vt-"));
        assertEquals("0", result.data().get("type"));
    }

    private static void tap(View view, int[][] points, boolean reversed) {
        // Sends four ACTION_DOWN events and no UP, scaling each point from a 544 by 306 space to
        // the view, so (272,153) on a 1088 by 612 view lands at (544,306). reversed sends the
        // fourth point first.
        for (int i = 0; i < 4; i++) {
            int[] p = points[reversed ? 3 - i : i];
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                    p[0] * view.getWidth() / 544f, p[1] * view.getHeight() / 306f, 0));
        }
    }

    @Test
    public void clickCaptchaPassesOnlyInOrder() throws Exception {
        launch("{\"type\":0,\"url\":\"https://m.sdkapi.example/captcha/click-get.html\"}");
        ClickCaptchaDialog dialog = awaitDialog(ClickCaptchaDialog.class);
        View view = dialog.findViewById(R.id.m4399_click_captcha_view);
        awaitVisible(view);

        String first = awaitKey("click:", null);
        // Points in reverse order must fail and bring up a new captcha.
        tap(view, (int[][]) server.state.get(first), true);
        String second = awaitKey("click:", first);
        awaitVisible(view);
        assertTrue(box.isEmpty());

        tap(view, (int[][]) server.state.get(second), false);
        AlResult<RetValue> result = await(box);
        assertTrue(result.success());
        // substring(6) strips the 6-character "click:" prefix.
        assertEquals(second.substring(6), result.data().get("captcha_id"));
    }

    @Test
    public void alertKillProcessStopsGuardAndExits() throws Exception {
        launch("{\"type\":3,\"config\":{\"content\":\"Account locked\","
                + "\"buttons\":[{\"name\":\"Quit\",\"func\":\"kill_process\"}]}}");
        // The failing result is already in box right after launch, before the dialog is touched.
        assertEquals(104, box.get(0).code());
        assertFalse(box.get(0).success());

        ConfirmDialog dialog = awaitDialog(ConfirmDialog.class);
        dialog.findViewById(R.id.m4399_id_tv_positive).performClick();
        assertFalse(dialog.isShowing());
        // Quitting sets the anti-addiction guard's status to -1, finishes the activity and kills
        // the process.
        assertEquals(-1, sdk.getAntiAddictionGuard().getStatus());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Quit adds no second result; only the launch result stays in box.
        assertEquals(1, box.size());
    }
}
