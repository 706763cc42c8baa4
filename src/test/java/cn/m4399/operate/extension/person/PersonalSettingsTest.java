/*
 * Exercises the personal settings dialog and the pages it opens against the stub server, as a
 * logged-in user. Each test starts from the dialog that openSettings shows, clicks one of its
 * rows, and then stands in for the opened page by calling its result method, its bridge or its
 * WebViewClient directly. The server-side user record is edited between those steps, so a changed
 * row after the page closes shows that the client fetched the user again. Several checks wait
 * rather than assert at once because rows, logouts and dismissals change asynchronously.
 */
package cn.m4399.operate.extension.person;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.R;
import cn.m4399.operate.extension.LoggedInSupport;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stubs.server.ProviderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsTest extends LoggedInSupport {
    /**
     * Dialog shown before each test; the row helper and the dismissal checks read it.
     */
    private PersonalSettingDialog settings;

    @Before
    public void openSettings() throws Exception {
        // Set before the dialog opens so its first fetch already sees this value; with 1 the id
        // card row reads Not verified.
        serverUser().put("idcard_state", 1);
        PersonalSettings.showSettingDialog(activity);
        settings = awaitDialog(PersonalSettingDialog.class);
    }

    /**
     * Finds the row layout first and then the text view inside it, because every row reuses the
     * same child ids; a missing view fails with an exception instead of an assertion.
     */
    private String rowText(int row, int view) {
        return ((TextView) settings.findViewById(row).findViewById(view)).getText().toString();
    }

    @Test
    public void settingsListTheServersRowsAndBindingIdCardRefreshesTheUser() throws Exception {
        assertEquals("Phone", rowText(R.id.m4399_ope_id_ll_bind_phone, R.id.m4399_ope_id_user_center_setting));
        assertEquals("Not bound", rowText(R.id.m4399_ope_id_ll_bind_phone, R.id.m4399_ope_id_user_setting_prompt));
        assertEquals("Not verified", rowText(R.id.m4399_ope_id_ll_id_card, R.id.m4399_ope_id_user_setting_prompt));

        // The id card row opens its page as an activity, so the started intent is used to build an
        // OperateActivity whose fragment container must hold a BindIdCardFragment.
        settings.findViewById(R.id.m4399_ope_id_ll_id_card).performClick();
        Intent intent = awaitStarted(activity);
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        Fragment fragment = page.get().getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
        assertTrue(fragment instanceof BindIdCardFragment);

        // The page binds the card on the server and says so; closing it refreshes the user and the row.
        serverUser().put("idcard_state", 3);
        ((BindIdCardFragment) fragment).send("{\"params\":{\"ok\":\"1\"}}");
        // The controller does not run the rest of the lifecycle on its own after finish, so pause,
        // stop and destroy are driven by hand before the row is expected to change.
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        waitFor("the row rebound", new Condition() {
            @Override
            public boolean holds() {
                return "Verified".equals(rowText(R.id.m4399_ope_id_ll_id_card, R.id.m4399_ope_id_user_setting_prompt));
            }
        });
        // The cached user must carry the server's new value too, not only the row text.
        assertEquals(3, sdk.getUser().idCardState);
    }

    @Test
    public void invalidUserAtTheAuthGateIsKickedOut() throws Exception {
        // The server forgets the session; the gate before cancelling the account logs out.
        ProviderEndpoints.users(server).remove(sdk.getUser().state);
        // The session is gone on the server, so the check run by this click must end in a logout
        // rather than the cancel page.
        settings.findViewById(R.id.m4399_ope_id_ll_cancel_account).performClick();
        waitFor("the kick-out", new Condition() {
            @Override
            public boolean holds() {
                return !sdk.isLoggedIn();
            }
        });
        // Logging out also closes the settings dialog.
        assertFalse(settings.isShowing());
    }

    @Test
    public void cancelAccountPageLogsOutThroughItsBridge() throws Exception {
        settings.findViewById(R.id.m4399_ope_id_ll_cancel_account).performClick();
        CancelAccountHtmlDialog cancel = awaitDialog(CancelAccountHtmlDialog.class);
        // The cancel page is told the type of the current login before its bridge is used.
        assertEquals("4399", cancel.getLoginType());
        // logout is the bridge call the page makes; the base class's event list must then contain
        // logout:true.
        cancel.logout();
        waitFor("the logout", new Condition() {
            @Override
            public boolean holds() {
                return !sdk.isLoggedIn() && !settings.isShowing();
            }
        });
        assertTrue(events.contains("logout:true"));
    }

    @Test
    public void vipInfoSubmitSendsTheEncodedFields() throws Exception {
        PersonalInfo info = new PersonalInfo();
        info.realName = "Bob Li";
        // Months are zero-based here: month 0 comes back from the server as 2000-01-31.
        info.setBirthday(2000, 0, 31);
        info.qq = "12345";
        info.phone = "13800000000";
        // validate returns 0 when every field passes.
        assertEquals(0, info.validate());
        List<AlResult<cn.m4399.operate.ConfigResponse>> sent = new ArrayList<>();
        // Submit and fetch use the same server record, so getting the same name, birthday and
        // phone back shows the fields survive encoding on submit.
        new VipInfoApi().submitInfo(info, into(sent));
        assertTrue(await(sent).success());

        List<AlResult<PersonalInfo>> got = new ArrayList<>();
        new VipInfoApi().fetchInfo(into(got));
        PersonalInfo back = await(got).data();
        assertEquals("Bob Li", back.realName);
        assertEquals("2000-01-31", back.birthday);
        assertEquals("13800000000", back.phone);
    }

    @Test
    public void changedPasswordLogsOutAfterConfirming() throws Exception {
        settings.findViewById(R.id.m4399_ope_id_ll_center_pwd).performClick();
        ChangePasswordDialog dialog = awaitDialog(ChangePasswordDialog.class);
        WebView webView = dialog.findViewById(R.id.m4399_native_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The change-password page is loaded with its own type in the query.
        assertTrue(url, url.startsWith("https://m.gameapi.example/h5/page.html?type=change_password"));

        // Once a page has loaded, the page that tells of the change asks to log in again.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        // A link carrying result=success is handled by the client (true) instead of being loaded,
        // and brings up the confirm dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, url + "&result=success"));
        awaitDialog(ConfirmDialog.class).findViewById(R.id.m4399_id_tv_positive).performClick();
        // Logout happens within the positive click itself, while closing the password and settings
        // dialogs waits for the main looper to run.
        assertFalse(sdk.isLoggedIn());
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(settings.isShowing());
    }

    @Test
    public void boundPhoneRefreshesItsRow() throws Exception {
        settings.findViewById(R.id.m4399_ope_id_ll_bind_phone).performClick();
        BindPhoneDialog bind = awaitDialog(BindPhoneDialog.class);
        // Set before the result call so the refetch triggered by it sees the phone as bound.
        serverUser().put("phone_bound", true);
        // The page calls its bridge off the main thread.
        Thread bridge = new Thread(() -> bind.onResult(2, ""));
        bridge.start();
        // join only guarantees onResult has returned; the row change is still waited for
        // separately, since it has to reach the main thread.
        bridge.join();
        waitFor("the row rebound", new Condition() {
            @Override
            public boolean holds() {
                return "Bound".equals(rowText(R.id.m4399_ope_id_ll_bind_phone, R.id.m4399_ope_id_user_setting_prompt));
            }
        });
        assertFalse(bind.isShowing());
    }
}
