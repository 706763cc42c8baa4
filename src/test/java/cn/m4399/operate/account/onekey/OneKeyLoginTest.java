/*
 * Exercises one-key login through OneKeyLogin and AccountManager. Each test sets a SIM operator
 * and number on the shadow TelephonyManager, plants a ClientConfig by reflection and runs init. It
 * then drives support checks, carrier auth pages or the account chooser. The login object is a
 * singleton that keeps its chosen carrier and config between tests, so setUp clears currentImpl
 * and clientConfig first. Callbacks append short strings to out, and waitFor polls for them while
 * idling the main looper and sleeping, so that carrier and server work can finish.
 */
package cn.m4399.operate.account.onekey;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.m4399.operate.AccountManager;
import cn.m4399.operate.AuthDialogCallback;
import cn.m4399.operate.BuildConfig;
import cn.m4399.operate.ExtraLoginBuilder;
import cn.m4399.operate.InitParams;
import cn.m4399.operate.InitRequest;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PrivacyLinks;
import cn.m4399.operate.QuickAuthItem;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.QuickLoginLabels;
import cn.m4399.operate.account.onekey.main.ResultCodes;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Sdk;
import stubs.carrier.CarrierStubs;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-key login through OneKeyLogin's public calls, against the carrier stand-ins and the sign-in
 * server stand-in. The server's config cannot be read in this build (its key is withheld), so the
 * carrier jobs start from the config the SDK would have read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    /**
     * Endpoint written into each config's api field; its host matches the server env set in setUp.
     */
    private static final String API = "https://onekey.example/user/sdk/android/v1.0/oneKey-login.html";
    /**
     * A shared singleton, so without the resets in setUp, state from one test would carry into the
     * next.
     */
    private final OneKeyLogin login = OneKeyLogin.getInstance();
    /**
     * All callbacks write here: "code:uid" for logins, a bare code for support checks, "left" for
     * the extra button and "choose:n" for the chooser.
     */
    private final List<String> out = new ArrayList<>();
    private Application app;
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK must be set up before the preference and SIM values that later calls read.
        Sdk.init(new Sdk.Options(app));
        // The demo server setting applies to a host whose build config has no flavor (ServerEnv).
        assertEquals("", BuildConfig.class.getField("FLAVOR").get(null));
        server = StubServer.start();
        // commit writes synchronously, so the env value is in place before any test step runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("demo_key_server_env", "https://onekey.example").commit();
        // Default SIM for every test, the one the support-check test calls a telecom SIM; tests
        // that need another carrier override it.
        sim("46003", "13812345678");
        // Resets the pre-login lifetime, because the unicom test lowers it to one second.
        CarrierStubs.expiresSeconds = 180;
        set(get(login, "implSelector"), "currentImpl", null);
        set(get(login, "configLoader"), "clientConfig", null);
        // A plain activity that the auth pages are launched from and recorded against.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void initFetchesTheConfigButCannotReadItWithoutTheKey() throws Exception {
        // With no planted config, init answers 180, the code the support-check test calls "not
        // configured". The app key still comes from the InitRequest value.
        assertEquals("180", init());
        assertTrue(login.isInitialized());
        assertEquals("client1", login.getAppKey());
        assertEquals(ResultCodes.CODE_NOT_INIT, login.getResult().getCode());
        // The config request still reaches the server, recorded as a get_config event, even though
        // init has already answered.
        waitFor(() -> String.valueOf(server.state.get("events")).contains("get_config"));
    }

    @Test
    public void supportCheckWalksTheProvidersUntilOneCanPreLogin() throws Exception {
        // telecom SIM: the mobile carrier first (not configured: 180), then telecom
        config("{tianyi: ['', 'tianyi']}", "ctKey", "ct1", "ctSecret", "s", "ctApi", API);
        assertEquals("180", init());
        // checkSupport answers 0 once some provider pre-logs in, and the chosen impl and masked
        // phone stay readable afterwards.
        AccountManager.checkSupport((code, message) -> out.add(String.valueOf(code)));
        waitFor(() -> !out.isEmpty());
        assertEquals("0", out.get(0));
        assertEquals("CtTelecom", login.getCurrentImpl().getCarrierName());
        assertEquals("138****5678", login.getResult().getPhone());

        // no number on the SIM: every provider fails, the last error is returned
        out.clear();
        // Only the number is cleared and the operator kept, so the same providers are tried again
        // and each one fails.
        sim("46003", "");
        AccountManager.checkSupport((code, message) -> out.add(String.valueOf(code)));
        waitFor(() -> !out.isEmpty());
        assertEquals(String.valueOf(cn.com.chinatelecom.account.sdk.CtAuth.NO_NUMBER), out.get(0));
    }

    @Test
    public void noProviderForTheSimIsOverLimit() throws Exception {
        config("{tianyi: ['tianyi']}", "ctKey", "ct1", "ctSecret", "s", "ctApi", API);
        // Both a blank operator and an operator the providers map does not name give
        // CODE_OVER_LIMIT, and in either case no impl is chosen.
        sim("", "");
        assertEquals(String.valueOf(ResultCodes.CODE_OVER_LIMIT), init());
        sim("46001", "13012345678"); // unicom: the config names no provider for it
        assertEquals(String.valueOf(ResultCodes.CODE_OVER_LIMIT), init());
        assertNull(login.getCurrentImpl());
    }

    @Test
    public void telecomLoginShowsTheAuthPageAndExchangesTheToken() throws Exception {
        config("{tianyi: ['tianyi']}", "ctKey", "ct1", "ctSecret", "s", "ctApi", API);
        assertEquals("0", init());
        // Labels are loaded before login; loadLabels also checks that the server sent the expected
        // right-hand name.
        loadLabels();
        // builder(false) leaves the privacy box unchecked, so the login button must first raise
        // the consent prompt.
        login.startLogin(activity, recorder(), chooser(), builder(false));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Robolectric only records the started intent, so it is built into a real AuthActivity
        // here to get clickable views.
        Activity page = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("138****5678", text(page, R.id.ct_account_insensitive_phone));
        assertEquals("Account login", text(page, R.id.m4399_ope_extra_login_left));
        page.findViewById(R.id.m4399_ope_extra_login_left).performClick();
        // The extra button runs the host's listener without ending the login. remove takes "left"
        // out so that out[0] is the login result later.
        assertEquals("left", out.remove(0));

        // the privacy box is unchecked: the prompt comes first, agreeing logs in
        page.findViewById(R.id.ct_account_login_btn).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.ct_account_dialog_confirm).performClick();
        waitFor(() -> !out.isEmpty());
        // The message is the whole result string, so a failure shows the actual code.
        assertTrue(out.get(0), out.get(0).startsWith("0:"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void severalAccountsAreOfferedAndTheChosenOneLogsIn() throws Exception {
        // The server maps the SIM number to two accounts, so the login pauses for a choice instead
        // of finishing.
        server.state.put("onekey.accounts", new java.util.concurrent.ConcurrentHashMap<>(
                java.util.Collections.singletonMap("13812345678", new JSONArray()
                        .put(new JSONObject().put("uid", "7").put("username", "a"))
                        .put(new JSONObject().put("uid", "8").put("username", "b")))));
        config("{tianyi: ['tianyi']}", "ctKey", "ct1", "ctSecret", "s", "ctApi", API);
        init();
        loadLabels();
        final List<QuickAuthItem> offered = new ArrayList<>();
        // The chooser only collects the offered items, so no login result may arrive until one of
        // them is chosen.
        login.startLogin(activity, recorder(), (phone, accounts) -> offered.addAll(accounts), builder(true));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.ct_account_login_btn).performClick();
        waitFor(() -> offered.size() == 2);
        assertTrue(out.isEmpty());

        // save on the second item resumes the login with that account, recorded as 0:8.
        offered.get(1).save();
        waitFor(() -> !out.isEmpty());
        assertEquals("0:8", out.get(0));

        // without negotiation an account list fails the login
        out.clear();
        // init runs again before the second attempt; its code is not checked.
        init();
        login.loginWithoutNegotiation(activity, recorder(), builder(true));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        page = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.ct_account_login_btn).performClick();
        waitFor(() -> !out.isEmpty());
        // The result is null here, so recorder writes the literal null after the code.
        assertEquals(ResultCodes.CODE_PARTIAL_SUCCESS + ":null", out.get(0));
    }

    @Test
    public void unicomLoginReusesAValidPreLoginAndRenewsAnExpiredOne() throws Exception {
        sim("46001", "13012345678");
        // A providers map with only an empty key and an empty name is enough for init to answer 0
        // on this SIM.
        config("{'': ['']}", "woKey", "wo1", "woSecret", "s", "woApi", API);
        // One-second pre-logins let a short sleep expire the one that init makes.
        CarrierStubs.expiresSeconds = 1;
        assertEquals("0", init());
        loadLabels();
        // Baseline for the carrier's pre-login counter; the later checks compare against it rather
        // than an absolute count.
        int preLogins = CarrierStubs.preLogins;
        Thread.sleep(1100); // the pre-login has expired: the login makes a new one
        // From here on pre-logins last 180 seconds, so the one made during login stays valid for
        // the rest of the test.
        CarrierStubs.expiresSeconds = 180;
        login.startLogin(activity, recorder(), chooser(), builder(true));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(preLogins + 1, CarrierStubs.preLogins);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(WoLoginActivity.class, intent).setup().get();
        assertEquals("130****5678", text(page, R.id.ct_account_insensitive_phone));
        page.findViewById(R.id.ct_account_login_btn).performClick();
        waitFor(() -> !out.isEmpty());
        assertTrue(out.get(0), out.get(0).startsWith("0:"));
        assertTrue(page.isFinishing());

        // still valid: the support check asks the carrier nothing new
        waitFor(() -> CarrierStubs.preLogins == preLogins + 2); // renewed after the login
        out.clear();
        AccountManager.checkSupport((code, message) -> out.add(String.valueOf(code)));
        waitFor(() -> !out.isEmpty());
        assertEquals("0", out.get(0));
        // It is the unchanged counter, not the 0 from the check, that shows no extra pre-login was
        // made.
        assertEquals(preLogins + 2, CarrierStubs.preLogins);
    }

    @Test
    public void mobileLoginBuildsThePageFromTheHostLayout() throws Exception {
        sim("46000", "13912345678");
        config("{'': ['']}", "cmId", "cm1", "cmKey", "k", "cmApi", API);
        assertEquals("0", init());
        loadLabels();
        login.startLogin(activity, recorder(), chooser(), builder(true));
        // This page is started from the application context, so its intent is read from the app's
        // shadow, not the activity's.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(GenLoginAuthActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The button is found by its position in the host layout, so reordering that layout breaks
        // this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick(); // the login button
        waitFor(() -> !out.isEmpty());
        assertTrue(out.get(0), out.get(0).startsWith("0:"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void theGamesLoginOffersOneKeyLoginWhenTheSwitchIsOn() throws Exception {
        // Turns on the server label that decides whether the game's login offers one-key login.
        server.state.put("label:sdk_third_login_swith", 1);
        config("{tianyi: ['tianyi']}", "ctKey", "ct1", "ctSecret", "s", "ctApi", API);
        // The Sdk app id and the game key are both g1. SdkProvider.init must report before the
        // logout, so the login below starts with no user.
        Sdk.init(new Sdk.Options(app).setAppId("g1"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        SdkProvider.getInstance().init(activity, result -> out.add("started"));
        waitFor(() -> !out.isEmpty());
        SdkProvider.getInstance().logout();

        AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, result -> out.add("login"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The agreement leads straight to the telecom AuthActivity instead of the web login page.
        assertEquals(AuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Loads the label config through the login status and fails at once unless nameRight is
     * Register.
     */
    private void loadLabels() throws Exception {
        final List<AlResult<QuickLoginLabels.LabelConfig>> labels = new ArrayList<>();
        login.getLoginStatus().loadLabels(new Callback<QuickLoginLabels.LabelConfig>() {
            @Override
            public void onResult(AlResult<QuickLoginLabels.LabelConfig> result) {
                labels.add(result);
            }
        });
        waitFor(() -> !labels.isEmpty());
        assertEquals("Register", labels.get(0).data().nameRight);
    }

    private ExtraLoginBuilder builder(boolean checked) {
        // The privacy text has two format slots, filled in order by a color span and a link span.
        // The one extra button reuses the left extra-login id and records "left".
        return new ExtraLoginBuilder().setPrivacyChecked(checked)
                .setPrivacy(new PrivacyLinks("Agree to %1$s and %2$s", new PrivacyLinks.PrivacySpan[]{
                        new PrivacyLinks.ColorTextSpan(R.color.m4399_ope_color_333333),
                        new PrivacyLinks.LinkSpan("Terms", 0xFF0090FF, "https://onekey.example/terms")}))
                .setExtraButtons(new ExtraLoginBuilder.ExtraButton[]{new ExtraLoginBuilder.ExtraButton(
                        R.id.m4399_ope_extra_login_left, v -> out.add("left"))});
    }

    private LoginCallback recorder() {
        // Writes "code:uid", or "code:null" when no result is given.
        return (code, message, result) -> out.add(code + ":" + (result == null ? null : result.getUid()));
    }

    private AuthDialogCallback chooser() {
        // Used where a test expects no choice; a chooser call shows up in out as choose:n.
        return (phone, accounts) -> out.add("choose:" + accounts.size());
    }

    /**
     * Uses the application context and client1, and waits only for the first code; later codes are
     * ignored. The code is returned as a string to compare with literals.
     */
    private String init() throws Exception {
        final List<Long> codes = new ArrayList<>();
        AccountManager.init(new InitParams().setContext(app), new InitRequest().setValue("client1"),
                (code, message) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        return String.valueOf(codes.get(0));
    }

    /**
     * The config the SDK reads from the server once it is decrypted.
     */
    private void config(String providers, String... fields) throws Exception {
        // fields come as name-value pairs, so ("ctKey", "ct1") sets ctKey to ct1. An odd count
        // throws on the last unpaired name. The built config then replaces the loader's
        // clientConfig.
        ClientConfig config = new ClientConfig();
        set(config, "providers", new JSONObject(providers));
        for (int i = 0; i < fields.length; i += 2) {
            set(config, fields[i], fields[i + 1]);
        }
        set(get(login, "configLoader"), "clientConfig", config);
    }

    private void sim(String operator, String number) {
        // Operator and number are set on the shadow, so later reads of the TelephonyManager see
        // them.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses, so the field
        // must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Up to 500 rounds, each idling the looper and sleeping 10 ms, which is about five
        // seconds. The final assertTrue checks the condition again so that a timeout fails.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }
}
