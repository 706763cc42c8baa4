/*
 * Tests the account flows: agreeing to the terms and logging in through the web page, refusing,
 * both login pages being down, auto-login of a saved user, switching account, logout, kick-outs,
 * server ids and syncing a game user. Each test drives the SDK's dialogs and pages through the
 * base class's waits and reads the result of the last callback. The stub server's state map
 * controls outages and sync prompts, and records server-side effects such as ended sessions and
 * synced users.
 */
package cn.m4399.operate.account;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import stubs.server.ProviderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest extends AccountTestSupport {
    /**
     * Loading this address with a username parameter completes the login page's flow for that
     * name, as if the page had redirected there.
     */
    private static final String CALLBACK = "https://m.4399api.com/openapi/oauth-callback.html?username=";

    /**
     * Agrees in the login-window dialog, then names the user on the web login page.
     */
    private AlResult<UserModel> webLogin(String name, boolean switchAccount) throws Exception {
        List<AlResult<UserModel>> box = new ArrayList<>();
        // A switch goes through reloginAfterAgreement with 22, and a first login through
        // loginAfterAgreement. Either way the agreement dialog comes first.
        if (switchAccount) {
            AccountActions.reloginAfterAgreement(activity, 22, into(box));
        } else {
            AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, into(box));
        }
        awaitDialog(AgreementDialog.class).findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        // After agreeing, the SDK starts its own page. That intent is opened here and its entry
        // fragment must be the web login page.
        Fragment page = openPage(awaitStarted(activity));
        assertTrue(page instanceof LoginWebFragment);
        navigate(page, CALLBACK + name);
        return await(box);
    }

    @Test
    public void loginAgreesThenLogsInOnTheWebPage() throws Exception {
        AlResult<UserModel> result = webLogin("alice", false);

        assertTrue(result.success());
        // Code 16 is what a successful web login reports here.
        assertEquals(16, result.code());
        assertEquals("alice", sdk.getUser().name);
        assertEquals("alice", AccountActions.currentUser().getName());
        assertTrue(AccountHistory.getHistoryAccounts().startsWith("alice"));
        waitFor("the greeting banner", new Condition() {
            @Override
            public boolean holds() {
                // The banner is found by searching for its text in every view the window manager
                // holds, not just the activity's own views.
                for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
                    ArrayList<View> found = new ArrayList<>();
                    root.findViewsWithText(found, "Welcome, alice", View.FIND_VIEWS_WITH_TEXT);
                    if (!found.isEmpty()) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Logged in, a second login is answered from the saved state without the web page.
        List<AlResult<UserModel>> again = new ArrayList<>();
        // Agreeing again while logged in returns 16 without opening any login page.
        AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, into(again));
        awaitDialog(AgreementDialog.class).findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        assertEquals(16, await(again).code());
    }

    @Test
    public void refusedAgreementReportsLogoutCode() throws Exception {
        List<AlResult<UserModel>> box = new ArrayList<>();
        AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, into(box));
        // The navigate button refuses the agreement, which ends the flow with the logout code and
        // leaves nobody logged in.
        awaitDialog(AgreementDialog.class).findViewById(R.id.m4399_ope_id_btn_navigate).performClick();

        AlResult<UserModel> result = await(box);
        assertFalse(result.success());
        assertEquals(AccountActions.CODE_LOGOUT, result.code());
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void bothLoginPagesDownEndsWithCode23() throws Exception {
        // Marking both login page paths as down in the stub makes the SDK try the main page and
        // then the backup, and end with code 23.
        server.state.put("down:/openapi/login.html", true);
        server.state.put("down:/openapi/login-backup.html", true);
        List<AlResult<UserModel>> box = new ArrayList<>();
        AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, into(box));
        awaitDialog(AgreementDialog.class).findViewById(R.id.m4399_ope_id_btn_positive).performClick();

        assertEquals(23, await(box).code());
    }

    @Test
    public void autoLoginOfSavedUserAcceptsProtocolNotice() throws Exception {
        // The server knows "bob" under state "s-bob" with identity-card state 3, so the saved user
        // can log in without the web page.
        serverUser("bob", "s-bob", 3);
        List<AlResult<UserModel>> box = new ArrayList<>();
        AccountActions.loginWithUserModel(activity, user("92", "s-bob"), AccountActions.TYPE_LOGIN, into(box));

        Dialog notice = awaitDialog(Dialog.class);
        // Clicking the notice's negative button still lets the login finish, and the protocol flag
        // is stored as "1".
        notice.findViewById(R.id.m4399_id_tv_negative).performClick();

        assertEquals(16, await(box).code());
        assertEquals("bob", sdk.getUser().name);
        assertEquals("1", cn.m4399.operate.PrefsStore.get(AgreementChecker.KEY_AUTH_PROTOCOL, ""));
    }

    @Test
    public void invalidUserAtStartIsRejected() throws Exception {
        List<AlResult<UserModel>> box = new ArrayList<>();
        // A blank user model fails at once, before any request is sent.
        AccountActions.loginWithUserModel(activity, new UserModel(), AccountActions.TYPE_LOGIN, into(box));
        assertEquals(AlResult.FAILED, await(box).code());

        // A saved state the server no longer knows logs out and reports an empty user.
        List<AlResult<UserModel>> expired = new ArrayList<>();
        // The server has no user under state "gone", so the login reports an invalid user and
        // leaves the session logged out.
        AccountActions.loginWithUserModel(activity, user("7", "gone"), AccountActions.TYPE_LOGIN, into(expired));
        AlResult<UserModel> result = await(expired);
        assertFalse(result.data().isValid());
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void switchAccountTellsTheGlobalListener() throws Exception {
        webLogin("alice", false);
        final String alice = sdk.getUser().state;
        AlResult<UserModel> result = webLogin("carol", true);

        assertEquals(16, result.code());
        assertEquals("carol", sdk.getUser().name);
        // A switch is reported to the global listener as coming from the user center, with the new
        // user's name.
        assertTrue(events.contains("switch:true:carol"));
        // The old session ends on the server, the new one stays.
        waitFor("oauth-out of the old session", new Condition() {
            @Override
            public boolean holds() {
                // The old session is ended on the server in the background, so the test waits for
                // its state to leave the stub's user map.
                return !ProviderEndpoints.users(server).containsKey(alice);
            }
        });
        assertTrue(ProviderEndpoints.users(server).containsKey(sdk.getUser().state));
    }

    @Test
    public void logoutEndsTheServerSession() throws Exception {
        webLogin("alice", false);
        final String state = sdk.getUser().state;

        // With a user logged in, this call logs the user out and tells the listener logout:true.
        // The server session is then ended in the background.
        AccountActions.setProtocolAgreed(true);
        assertFalse(sdk.isLoggedIn());
        assertTrue(events.contains("logout:true"));
        waitFor("oauth-out", new Condition() {
            @Override
            public boolean holds() {
                return !ProviderEndpoints.users(server).containsKey(state);
            }
        });
    }

    @Test
    public void authFailureKicksOutOnlyForCodes606To609() throws Exception {
        webLogin("alice", false);

        // Code 500 is outside 606 to 609, so the user stays logged in.
        AccountActions.onAuthFailed(activity, 500, "other");
        assertTrue(sdk.isLoggedIn());

        AccountActions.onAuthFailed(activity, 607, "kicked out");
        waitFor("kick-out", new Condition() {
            @Override
            public boolean holds() {
                // The kick-out shows the server's message as a toast and then logs the user out.
                // The toast tells the test when that has happened.
                return "kicked out".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(sdk.isLoggedIn());
    }

    @Test
    public void forcedOfflineCode104LogsOutAndOffersOnlyQuit() throws Exception {
        webLogin("alice", false);

        // The JSON array gives the dialog's buttons. With only "Quit", the dialog has a positive
        // button and no negative one.
        AccountActions.showLoginDialog(activity, 104, "Logged in elsewhere",
                new JSONArray().put(new JSONObject().put("name", "Quit")));
        ConfirmDialog dialog = awaitDialog(ConfirmDialog.class);
        assertEquals("Quit", ((TextView) dialog.findViewById(R.id.m4399_id_tv_positive)).getText().toString());
        assertNull(dialog.findViewById(R.id.m4399_id_tv_negative));
        waitFor("logout", new Condition() {
            @Override
            public boolean holds() {
                return !sdk.isLoggedIn();
            }
        });
    }

    @Test
    public void serverIdMustBeShortDigitsOtherThanZero() throws Exception {
        webLogin("alice", false);

        AccountActions.setServer2("12");
        assertEquals("12", sdk.getUser().server);
        AccountActions.setServer2("0");
        // "0", an 11-digit id and a value that is not all digits are each ignored, so the server
        // set earlier stays "12".
        AccountActions.setServer2("12345678901");
        AccountActions.setServer2("a1");
        assertEquals("12", sdk.getUser().server);
    }

    @Test
    public void gameUserSyncRunsBeforeTheLoginFinishes() throws Exception {
        // This flag makes the stub ask for "dave" to be synced during login. The result only
        // arrives after the sync dialog is confirmed.
        server.state.put("sync:dave", true);
        List<AlResult<UserModel>> box = new ArrayList<>();
        AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, into(box));
        awaitDialog(AgreementDialog.class).findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        navigate(openPage(awaitStarted(activity)), CALLBACK + "dave");

        UserSyncHelper.SyncUserDialog sync = awaitDialog(UserSyncHelper.SyncUserDialog.class);
        assertEquals("dave", ((TextView) sync.findViewById(R.id.m4399_ope_id_tv_account)).getText().toString());
        TextView button = sync.findViewById(R.id.m4399_id_tv_positive);
        assertEquals("Sync", button.getText().toString());
        button.performClick();

        assertEquals(16, await(box).code());
        // The stub records the sync under "synced:" plus the name, and the dialog has closed by
        // the time the result arrives.
        assertTrue(server.state.containsKey("synced:dave"));
        assertFalse(sync.isShowing());
    }
}
