/*
 * Base for the account tests. Before each test it sets up the SDK with app id "g1", starts the
 * stub server, builds a game activity and runs the SDK's init against the server. It then logs
 * out, so every test starts with no user, and sets the global listener by reflection so that its
 * events are recorded as strings. The helpers run the main looper, where network answers arrive,
 * until a result, dialog, started activity or quiet state appears. They can also open SDK pages,
 * navigate the login web view, and add users to the stub server.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;
import stubs.server.ProviderEndpoints;
import stubs.server.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A started SDK (config loaded from the server stand-in) on a game activity, with a recording
 * global listener, and the waits the async jobs need.
 */
public abstract class AccountTestSupport {
    protected StubServer server;
    protected Activity activity;
    protected final List<String> events = new ArrayList<>();
    protected final SdkProvider sdk = SdkProvider.getInstance();

    @Before
    public void startSdk() throws Exception {
        // The SDK options must be set before the provider is used, and the server must be running
        // before sdk.init, which loads the config from it.
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1").setSdkName("OperateSDK"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<AlResult<Void>> init = new ArrayList<>();
        sdk.init(activity, into(init));
        assertTrue(await(init).success());
        // A user left saved by init is logged out, so every test starts logged out.
        sdk.logout();
        // The listener field is private, so it is set by reflection to record "init:", "logout:"
        // and "switch:" events.
        Field listener = OperateCenter.class.getDeclaredField("onInitGlobalListener");
        listener.setAccessible(true);
        listener.set(OperateCenter.getInstance(), new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                events.add("init:" + isLogin);
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                events.add("logout:" + fromUserCenter);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
                events.add("switch:" + fromUserCenter + ":" + userInfo.getName());
            }
        });
    }

    /**
     * Requests still running finish in this test, not in the next one (nor cut off by the stop).
     */
    @After
    public void stopServer() throws Exception {
        awaitQuiet();
        StubServer.stop();
    }

    /**
     * Runs the main looper until no SDK request is running and nothing is left to run now.
     */
    protected static void awaitQuiet() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) Sdk.getExecutor();
        waitFor("the SDK's requests", new Condition() {
            @Override
            public boolean holds() {
                // Quiet means no pool thread is busy, nothing is queued and the main looper has no
                // work due now.
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                        && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
    }

    /**
     * Collects every callback result in the list, in the order they arrive, for await to read.
     */
    protected static <T> Callback<T> into(final List<AlResult<T>> box) {
        return new Callback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                box.add(result);
            }
        };
    }

    /**
     * Runs the main looper until the condition holds (network answers come back on it), for at
     * most a minute.
     */
    protected static void waitFor(String what, Condition condition) throws Exception {
        // The condition is checked before the first turn of the looper, so a condition that
        // already holds returns without running anything.
        boolean holds = condition.holds();
        for (long end = System.currentTimeMillis() + 60000; !holds && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            holds = condition.holds();
        }
        assertTrue("waited for " + what, holds);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Returns the most recent result, so a list that got several results gives the last one.
     */
    protected static <T> AlResult<T> await(final List<AlResult<T>> box) throws Exception {
        waitFor("a result", new Condition() {
            @Override
            public boolean holds() {
                return !box.isEmpty();
            }
        });
        return box.get(box.size() - 1);
    }

    /**
     * The latest shown dialog of the type that is still showing.
     */
    @SuppressWarnings("unchecked")
    protected <D extends Dialog> D awaitDialog(final Class<D> type) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor(type.getSimpleName(), new Condition() {
            @Override
            public boolean holds() {
                // All shown dialogs are scanned and the last matching one that is still showing is
                // kept, so a dialog that was closed earlier is skipped.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (type.isInstance(d) && d.isShowing()) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return (D) found[0];
    }

    protected Intent awaitStarted(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("a started activity", new Condition() {
            @Override
            public boolean holds() {
                // getNextStartedActivity removes the intent from the activity's queue, so each
                // call gets the next start, not the same one again.
                return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    /**
     * Opens the SDK page the intent names and gives its entry fragment.
     */
    protected static Fragment openPage(Intent intent) {
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        Fragment fragment = page.getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
        // If the page has no fragment, the failure message shows the intent's extras.
        assertNotNull(String.valueOf(intent.getExtras()), fragment);
        return fragment;
    }

    /**
     * The login page navigates to the url, as a page in the web view would.
     */
    protected static void navigate(Fragment loginPage, String url) {
        WebView webView = loginPage.getView().findViewById(R.id.m4399_native_webview);
        // Calls the web view client's URL hook directly with the address, so the SDK reacts as it
        // would to a real page load.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @SuppressWarnings("unchecked")
    protected void serverUser(String name, String state, int idCardState) throws Exception {
        // The uid is "9" followed by the name's length, so "bob" becomes "93". The access token is
        // "t-" followed by the state.
        ProviderEndpoints.users(server).put(state, new JSONObject()
                .put("uid", "9" + name.length()).put("username", name).put("state", state)
                .put("access_token", "t-" + state).put("idcard_state", idCardState).put("validate_state", 1));
    }

    /**
     * Only uid and state are set. That is enough for a login from the saved state, which the
     * server looks up by state.
     */
    protected static UserModel user(String uid, String state) {
        UserModel user = new UserModel();
        user.uid = uid;
        user.state = state;
        return user;
    }
}
