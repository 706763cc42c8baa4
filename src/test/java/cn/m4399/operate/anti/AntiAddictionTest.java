/*
 * Tests the anti-addiction guard against the stub server: it starts at login, reports play time
 * through heartbeats and stops at logout. It also shows tip, countdown and failure dialogs and
 * drives the identity-auth and pay-limit flows. Every test starts from the foreground activity
 * made in startGame, and most sign a server user in with play. The server records reported play
 * time under "anti.duration:" plus the uid, which waitForDuration polls. Time only moves when a
 * test idles the Robolectric main looper, so those calls decide how many ticks run.
 */
package cn.m4399.operate.anti;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.AccountTestSupport;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.AddictionModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest extends AccountTestSupport {

    @Before
    public void startGame() {
        // A started game screen: play time counts only in the foreground.
        Robolectric.buildActivity(android.app.Activity.class).setup();
    }

    /**
     * Signs the server user in locally and (re)starts the guard, as a finished login does.
     */
    private UserModel play(String name, int idCardState) throws Exception {
        // Every value is derived from the name: state "s-"+name, token "t-"+state and uid "9" plus
        // the name length. So play("kid", 4) gives uid "93" and state "s-kid".
        String state = "s-" + name;
        serverUser(name, state, idCardState);
        UserModel user = user("9" + name.length(), state);
        user.accessToken = "t-" + state;
        sdk.setUser(user);
        sdk.getAntiAddictionGuard().restart(true);
        return user;
    }

    /**
     * The expected value is boxed as a Long so it equals the Long the server stores; an Integer in
     * the server state would never match.
     */
    private void waitForDuration(final String uid, final long duration) throws Exception {
        waitFor("heartbeat " + duration, new Condition() {
            @Override
            public boolean holds() {
                return Long.valueOf(duration).equals(server.state.get("anti.duration:" + uid));
            }
        });
    }

    @Test
    public void guardStartsAtLoginCountsPlayTimeAndStopsAtLogout() throws Exception {
        serverUser("bob", "s-bob", 3);
        PrefsStore.put("key_auth_agreement_protocol", "1");
        List<AlResult<UserModel>> box = new ArrayList<>();
        // Login goes through AccountActions rather than play, so the guard must start from the
        // login itself; the agreement preference is set first.
        AccountActions.loginWithUserModel(activity, user("93", "s-bob"), AccountActions.TYPE_LOGIN, into(box));
        // The first heartbeat after login reports a duration of 1 second.
        waitForDuration("93", 1);

        // 12 ticks of 5 s reach the 60 s heartbeat interval.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // After 60 s of looper time the next report is 61: the first second plus one 60 s
        // interval.
        waitForDuration("93", 61);

        OperateCenter.getInstance().logout();
        // The stored duration is removed after logout, so any later heartbeat would recreate the
        // key and fail the loop below.
        server.state.remove("anti.duration:93");
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        // Two minutes of looper time, a short real sleep and a final idle give any pending
        // heartbeat and its network callback time to land before the check.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        for (String key : server.state.keySet()) {
            assertFalse(key, key.startsWith("anti.duration"));
        }
    }

    @Test
    public void tipPopupShowsTipDialogWhoseButtonClosesIt() throws Exception {
        // A user at idCardState 4 is expected to get an AgaDialog tip once the guard restarts.
        play("kid", 4);
        AgaDialog tip = awaitDialog(AgaDialog.class);

        tip.findViewById(R.id.m4399_id_tv_negative).performClick();
        waitFor("tip closed", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !tip.isShowing();
        });
    }

    @Test
    public void code202CountsDownToOfflineDialog() throws Exception {
        // With the server's anti.limit at 11, the first 5 s of looper time after the heartbeat
        // show no AgaDialog and the next 5 s do.
        server.state.put("anti.limit", 11);
        play("kid", 4);
        waitFor("countdown", () -> server.state.containsKey("anti.duration:93"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AgaDialog);

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(awaitDialog(AgaDialog.class).isShowing());
    }

    @Test
    public void badSignatureShowsFailurePrompt() throws Exception {
        // The config override gives the client a signing key the server does not use, plus a
        // health section with failTimes 1 and a single Retry button.
        server.state.put("config.override", new JSONObject()
                .put("fcm", new JSONObject().put("signKey", "not-the-server-key"))
                .put("health", new JSONObject().put("switched", true).put("failTimes", 1).put("title", "Offline")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Retry").put("action", "retry")))));
        List<AlResult<Void>> init = new ArrayList<>();
        // init is run again and awaited so the overridden config is loaded before the user signs
        // in.
        sdk.init(activity, into(init));
        await(init);
        play("bob", 3);

        assertTrue(awaitDialog(ConfirmDialog.class).isShowing());
    }

    @Test
    public void identityAuthRejectsEmptyNameAndWrongIdThenAcceptsValidOne() throws Exception {
        play("ann", 0);
        final IdentifyAuthDialog auth = awaitDialog(IdentifyAuthDialog.class);
        IdCardNameEditText name = auth.findViewById(R.id.m4399_ope_id_edt_name);
        IdCardSerialEditText id = auth.findViewById(R.id.m4399_ope_id_edt_identify);
        // With only the ID number filled in, the commit button stays disabled until the name has
        // text.
        id.setText("110101199003071233");
        assertFalse(auth.findViewById(R.id.m4399_ope_id_tv_commit).isEnabled());

        // A name of one space enables the button but is refused on click: the dialog stays the
        // latest one and the user stays at idCardState 0.
        name.setText(" ");
        auth.findViewById(R.id.m4399_ope_id_tv_commit).performClick();
        waitFor("rejected", () -> ShadowDialog.getLatestDialog() == auth);
        assertTrue(auth.isShowing());
        assertEquals(0, sdk.getUser().idCardState);

        // The server refuses an ID number whose check digit is wrong.
        name.setText("Zhang San");
        id.setText("110101199003071234");
        auth.findViewById(R.id.m4399_ope_id_tv_commit).performClick();
        // awaitQuiet lets the server's refusal settle before the test checks that nothing changed.
        awaitQuiet();
        assertTrue(auth.isShowing());
        assertEquals(0, sdk.getUser().idCardState);

        id.setText("110101199003071233");
        auth.findViewById(R.id.m4399_ope_id_tv_commit).performClick();
        waitFor("verified", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !auth.isShowing();
        });
        // Only the accepted submission moves the local user to idCardState 3.
        assertEquals(3, sdk.getUser().idCardState);
    }

    @Test
    public void payLimitRealNameEntryShowsManualCheckWhileIdIsReviewed() throws Exception {
        // The server user is at idCardState 2, and the pay-limit dialog's real-name entry then
        // leads to ManualCheckDialog rather than the auth form.
        serverUser("ann", "s-ann", 2);
        sdk.setUser(user("93", "s-ann"));
        AddictionModel limit = new AddictionModel();
        limit.button1Content = "Cancel";
        limit.button2Content = "Verify";
        AgaDialog pay = new AgaDialog(activity, limit, "Pay limit", null, null);
        pay.show();

        // showAntiDialog hides the showing pay dialog while the check dialog is up, and closing
        // the check shows it again.
        AntiDialogHelper.showAntiDialog(activity, pay, null);
        ManualCheckDialog check = awaitDialog(ManualCheckDialog.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(pay.isShowing());

        // Closing the check brings the pay-limit dialog back.
        check.findViewById(R.id.m4399_ope_id_iv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pay.isShowing());
    }
}
