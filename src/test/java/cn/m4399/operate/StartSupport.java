/*
 * Base for tests that start the SDK. Before each test it resets the reporter state, starts the
 * stub server, builds a bare game activity and sets a config with game key "g1". Listeners from
 * listener() record each init result in told as "name:isLogin:userName", and waitFor and awaitTold
 * run the main looper until such a result arrives. savedUser fills storage and the server with a
 * returning user. gameCenterAnswers plays the game center's side of the purchase check by
 * answering the activity the SDK starts. After each test, stopServer waits for the SDK's pool and
 * the main looper to go quiet before the server stops.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Sdk;
import stubs.server.ProviderEndpoints;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A game activity before the SDK's start, the server stand-in, a recording listener, and the game
 * center's part of the pad build's purchase check, played by the test.
 */
public abstract class StartSupport {
    protected StubServer server;
    protected Activity game;
    protected final List<String> told = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The reporter state is static, so it is reset here so that one test cannot carry it into
        // the next.
        UserEventReporter.state = 0;
        server = StubServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
    }

    /**
     * Lets the requests still running finish here, so that their answers do not land in the next
     * test (or get cut off by the server's stop).
     */
    @After
    public void stopServer() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) Sdk.getExecutor();
        waitFor("the SDK's requests", new Cond() {
            @Override
            public boolean holds() {
                // The test waits only when no pool thread is busy, none is queued and the main
                // looper has nothing due. Answers posted back to the main thread must have run
                // too.
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
        StubServer.stop();
    }

    protected OperateCenter.OnInitGlobalListener listener(final String name) {
        return new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                // For example, listener("a") reporting a login of "bob" records "a:true:bob". This
                // needs a non-null user.
                told.add(name + ":" + isLogin + ":" + user.getName());
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
            }
        };
    }

    protected interface Cond {
        boolean holds();
    }

    protected static void waitFor(String what, Cond cond) throws Exception {
        // The main looper is run every 10 ms for up to a minute. The condition is checked once
        // more afterwards so that the assertion names what was being waited for.
        for (long end = System.currentTimeMillis() + 60000; !cond.holds() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("waited for " + what, cond.holds());
    }

    protected void awaitTold() throws Exception {
        waitFor("what the SDK tells", new Cond() {
            @Override
            public boolean holds() {
                return !told.isEmpty();
            }
        });
    }

    /**
     * A user saved on the device by an earlier session, in which the agreement of the config's
     * version was accepted; the server still knows the user. Called after init began, which sets
     * up the SDK's storage.
     */
    @SuppressWarnings("unchecked")
    protected void savedUser(String uid, String name) throws Exception {
        // The agreement flag is stored as "1", so this user starts without the agreement dialog.
        PrefsStore.put("key_auth_agreement_protocol", "1");
        UserModel saved = new UserModel();
        saved.uid = uid;
        // For uid "5" the state is "s5" and the server's access token is "t5". The state is also
        // the key the stub server uses to find the user.
        saved.state = "s" + uid;
        saved.name = name;
        UserStorage.save(saved);
        ProviderEndpoints.users(server).put(saved.state, new JSONObject()
                .put("uid", uid).put("username", name).put("state", saved.state)
                .put("access_token", "t" + uid).put("idcard_state", 2).put("validate_state", 1));
    }

    /**
     * The game center is installed and answers the purchase check: 3 bought, 2 not bought.
     */
    protected OperateActivity gameCenterAnswers(String uid, int result) throws Exception {
        // Installing a package with this name and version makes the SDK see the game center as
        // present, so it starts the purchase check instead of skipping it.
        PackageInfo gameCenter = new PackageInfo();
        gameCenter.packageName = "com.m4399.gamecenter";
        gameCenter.versionName = "7.0.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gameCenter);
        final ShadowActivity shadowGame = shadowOf(game);
        waitFor("the purchase check", new Cond() {
            @Override
            public boolean holds() {
                // This only peeks, so the intent stays queued and is taken just below to build the
                // SDK's page.
                return shadowGame.peekNextStartedActivity() != null;
            }
        });
        OperateActivity gate = Robolectric.buildActivity(OperateActivity.class,
                shadowGame.getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(gate).getNextStartedActivityForResult();
        // The page must ask the game center package for a result.
        assertEquals("com.m4399.gamecenter", asked.intent.getPackage());
        // Nothing may have been reported to the listener while the check is still open.
        assertTrue(told.isEmpty());
        shadowOf(gate).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("result", result).putExtra("uid", uid)
                .putExtra("report_url", "https://gamecenter.example/pad/usage.html"));
        // Runs three seconds of main-looper time so that delayed posts made after the result can
        // fire.
        shadowOf(gate.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return gate;
    }
}
