/*
 * Checks SdkProvider, which holds the runtime config, the current user and the user's observers,
 * against a stub server started for each test. setUp initialises Sdk with app id g1 before the
 * server starts and a plain activity is built, and tearDown stops the server. The provider comes
 * from getInstance, so each test sets the user it needs instead of relying on a fresh one. Results
 * of asynchronous calls are appended to a list by the callback that into returns and read back by
 * await.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import stubs.server.ProviderEndpoints;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkProviderTest {
    private StubServer server;
    private Activity activity;
    private final SdkProvider sdk = SdkProvider.getInstance();

    @Before
    public void setUp() {
        // The app id g1 is what the server's config answers are keyed on, such as client-g1 and
        // ptid-g1 below.
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1"));
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the main looper until the callback has its result.
     */
    private static <T> AlResult<T> await(List<AlResult<T>> box) throws InterruptedException {
        // At most 500 rounds, each running queued main-looper work so posted callbacks fire and
        // then sleeping 10 ms, about five seconds in all; the loop ends as soon as one result is
        // in.
        for (int i = 0; i < 500 && box.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails with a clear message instead of an index error when nothing arrived.
        assertFalse("no result", box.isEmpty());
        // Only the first result counts; any later ones are ignored.
        return box.get(0);
    }

    /**
     * The callback only appends, so one list can be passed here and then handed to await.
     */
    private static <T> Callback<T> into(final List<AlResult<T>> box) {
        return new Callback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                box.add(result);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void addServerUser(String key, UserModel user) throws Exception {
        // Writes the user into the server's user table under the given key, using the JSON field
        // names the server reads; tests pass the user's state as the key.
        JSONObject json = new JSONObject().put("uid", user.uid).put("state", user.state)
                .put("access_token", user.accessToken).put("username", user.name);
        ProviderEndpoints.users(server).put(key, json);
    }

    /**
     * Builds a user whose name is derived from the uid, for example name1001 for 1001.
     */
    private static UserModel user(String uid, String state, String token) {
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = state;
        user.accessToken = token;
        user.name = "name" + uid;
        return user;
    }

    @Test
    public void initLoadsRuntimeConfigAndStartsGuard() throws Exception {
        List<AlResult<Void>> box = new ArrayList<>();
        sdk.init(activity, into(box));

        assertTrue(await(box).success());
        ConfigModel config = sdk.getRuntimeConfig();
        assertEquals("client-g1", config.app.clientId);
        // The config exposes the same app object under two fields.
        assertSame(config.app, config.gameConfig);
        assertEquals("ptid-g1", config.fcm.partnerId);
        assertTrue(config.pay.basic);
        assertFalse(config.update.forced);
        assertTrue(config.loginConfig.gameBoxEnabled && config.login.enabled);
        // init must also have created the anti-addiction guard and kept the activity it was given.
        assertNotNull(sdk.getAntiAddictionGuard());
        assertSame(activity, sdk.getActivity());
    }

    @Test
    public void failedConfigLoadReportsFailure() throws Exception {
        // With this flag the config request fails, and the callback gets a failed result whose
        // code is 500.
        server.state.put("config.fail", true);
        List<AlResult<Void>> box = new ArrayList<>();
        sdk.init(activity, into(box));

        AlResult<Void> result = await(box);
        assertFalse(result.success());
        assertEquals(500, result.code());
    }

    @Test
    public void refreshStoresNewTokenAndLoginRestoresSavedUser() throws Exception {
        UserModel saved = user("1001", "s-1001", "t0");
        addServerUser("s-1001", saved);
        // The user is known to the server under its state key and also set locally, so requestUser
        // can refresh it.
        sdk.setUser(saved);

        List<AlResult<UserModel>> box = new ArrayList<>();
        sdk.requestUser(into(box));
        assertTrue(await(box).success());
        String token = sdk.getUser().accessToken;
        // The refresh must store a new access token on the current user.
        assertNotEquals("t0", token);

        sdk.logout();
        assertFalse(sdk.isLoggedIn());
        // login is not awaited, so restoring the saved user is checked right away; getting the
        // refreshed token back shows that the refreshed user, not the earlier one, was saved.
        sdk.login(activity, into(new ArrayList<AlResult<UserModel>>()));
        assertEquals("1001", sdk.getUser().uid);
        assertEquals(token, sdk.getUser().accessToken);
    }

    @Test
    public void requestUserFailsAtOnceWithoutValidUser() throws Exception {
        // An empty UserModel is not valid, so requestUser must answer at once with BAD, without a
        // server call; the box is read without waiting.
        sdk.setUser(new UserModel());
        List<AlResult<UserModel>> box = new ArrayList<>();
        sdk.requestUser(into(box));

        assertEquals(AlResult.BAD.code(), box.get(0).code());
        assertFalse(box.get(0).success());
    }

    @Test
    public void userChangesReachObservers() {
        final List<Object> seen = new ArrayList<>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                seen.add(arg);
            }
        };
        sdk.addObserver(observer);
        UserModel next = user("2002", "s-2002", "t2");
        sdk.setUser(next);
        sdk.logout();
        sdk.removeObserver(observer);
        sdk.setUser(user("3003", "s-3003", "t3"));

        // setUser and logout each notify once; the setUser after removeObserver must not reach the
        // list.
        assertEquals(2, seen.size());
        assertSame(next, seen.get(0));
        assertFalse(((UserModel) seen.get(1)).isValid());
        // The first object passed on is itself emptied by logout, so observers that keep a user
        // must not expect its fields to stay.
        assertEquals("", next.uid);
    }
}
