/*
 * Tests two account dialogs. The first is the NoticeController notice: its not-again checkbox must
 * reach the server when the dialog is dismissed, and it may show only once per login. The second
 * is the intercept popup, which AccountManager raises when interceptPopup is on and nobody is
 * logged in; it starts the agreement-first login and closes itself once a user is valid. Both
 * tests use AccountTestSupport's activity, sdk, server state map and wait helpers.
 */
package cn.m4399.operate.account;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.R;
import cn.m4399.operate.account.notice.NoticeController;
import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeAndPopupTest extends AccountTestSupport {

    @Test
    public void noticeShowsOncePerLoginUntilClosedForGood() throws Exception {
        serverUser("erin", "s-erin", 3);
        // The user's uid 94 is the suffix of the server key that is polled after the dialog
        // closes.
        sdk.setUser(user("94", "s-erin"));

        NoticeController.getInstance().showNoticeIfNeeded();
        NoticeDialog notice = awaitDialog(NoticeDialog.class);
        CheckBox notAgain = notice.findViewById(R.id.m4399_ope_id_cb_select_not_tip);
        // The box is checked before dismiss, so the close request sent on dismiss carries the
        // not-again choice.
        notAgain.setChecked(true);
        notice.dismiss();
        waitFor("closeNotice", new Condition() {
            @Override
            public boolean holds() {
                return server.state.containsKey("notice.closed:94");
            }
        });

        // Shown once per login: nothing until the next login enables it again, and then the server
        // has no notice left for this user.
        NoticeController.getInstance().showNoticeIfNeeded();
        NoticeController.getInstance().setNoticeEnabled(true);
        NoticeController.getInstance().showNoticeIfNeeded();
        // awaitQuiet lets pending work settle. If the latest dialog is still the first notice,
        // neither call opened a new one.
        awaitQuiet();
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void interceptPopupPromptsLoginAndClosesOnValidUser() throws Exception {
        sdk.getRuntimeConfig().account.interceptPopup = true;
        // No user is set in this test, so with interceptPopup on the popup must appear.
        AccountManager.showInterceptIfNeeded(activity);
        ConfirmDialog popup = awaitDialog(ConfirmDialog.class);
        assertEquals("Not logged in", ((TextView) popup.findViewById(R.id.m4399_id_tv_dialog_title)).getText().toString());

        TextView login = popup.findViewById(R.id.m4399_id_tv_positive);
        assertEquals("Log in", login.getText().toString());
        login.performClick();
        // Log in opens the agreement as a separate dialog, and the popup stays showing underneath
        // until a user is valid.
        Dialog agreement = awaitDialog(AgreementDialog.class);
        assertNotSame(popup, agreement);
        agreement.findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        assertTrue(popup.isShowing());
        // Pointing the login page at the oauth callback URL with a username completes the login
        // without filling any form.
        navigate(openPage(awaitStarted(activity)), "https://m.4399api.com/openapi/oauth-callback.html?username=gina");

        waitFor("valid user", new Condition() {
            @Override
            public boolean holds() {
                return sdk.isLoggedIn();
            }
        });
        // The popup closes by itself once the login succeeds; the test never dismisses it.
        assertFalse(popup.isShowing());
    }
}
