/*
 * Drives the user-centre pages from a logged-in base class, playing the page script and the user
 * by hand. Each test opens a page through its public entry point, then reaches into the WebView's
 * shadow for the loaded URL, the JavaScript bridge or the WebViewClient and calls them directly.
 * The outcome is read from the dialogs shown, the intents started or the activity built from those
 * intents. Installing the game box package through the shadow package manager partway through a
 * test moves the same call onto its other branch, so the order of steps inside each test matters.
 */
package cn.m4399.operate.extension.index;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;

import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.LoggedInSupport;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends LoggedInSupport {
    /**
     * Shared page address; the tool test appends an orientation parameter to it and still expects
     * this exact address to be loaded, so the parameter must be removed before loading.
     */
    private static final String URL = "https://m.gameapi.example/h5/page.html?type=center";

    @Test
    public void userCenterOpensOnItsUrlAndItsBridgeSwitchesAccount() throws Exception {
        // open is expected to start an activity rather than show the page in place: awaitStarted
        // picks up the started intent and openPage builds the fragment from it.
        UserCenterFragment.open(activity, URL);
        Fragment page = openPage(awaitStarted(activity));
        assertTrue(page instanceof UserCenterFragment);
        WebView webView = page.getView().findViewById(R.id.m4399_native_webview);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // Without the game box, which the config asks for, switching only explains that.
        Object bridge = shadowOf(webView).getJavascriptInterface("personalCenter");
        Method switchAccount = bridge.getClass().getMethod("switchAccount");
        // Without setAccessible, Method.invoke throws IllegalAccessException when the bridge's
        // class is not public, even though the method itself is.
        switchAccount.setAccessible(true);
        switchAccount.invoke(bridge);
        // No game box package is installed yet, so this first call must end in a plain confirm
        // dialog carrying the switch-account message.
        ConfirmDialog message = awaitDialog(ConfirmDialog.class);
        assertEquals(page.getString(R.string.m4399_ope_index_switch_account_msg),
                ((TextView) message.findViewById(R.id.m4399_component_tv_message)).getText().toString());
        // Dismissed so that the next check of the latest dialog can only match a dialog shown by
        // the second call.
        message.dismiss();

        // With the game box the agreement of the relogin comes up.
        PackageInfo gameBox = new PackageInfo();
        gameBox.packageName = "com.m4399.gamecenter";
        // The shadow package manager keeps this package for the rest of the test, so later package
        // lookups see the game box as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gameBox);
        switchAccount.invoke(bridge);
        waitFor("the relogin agreement", new Condition() {
            @Override
            public boolean holds() {
                // Matched by simple class name, so the check needs no reference to the agreement
                // dialog's class.
                return ShadowDialog.getLatestDialog() != null
                        && "AgreementDialog".equals(ShadowDialog.getLatestDialog().getClass().getSimpleName());
            }
        });
    }

    @Test
    public void titledPageHandsGameBoxLinksToTheGameBox() throws Exception {
        // The same link is tried twice: with no game box, shouldOverrideUrlLoading returns false
        // and the WebView loads the link itself; once the router is registered, the dialog hands
        // the link off as an intent.
        String link = "http://a.4399.cn/mobile/123.html";
        UserCenterHtmlDialog plain = new UserCenterHtmlDialog(activity, "News", URL);
        plain.show();
        assertEquals("News", ((TextView) plain.findViewById(R.id.m4399_nav_title)).getText().toString());
        assertFalse(navigate(plain, link));
        plain.dismiss();

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo gameBox = new PackageInfo();
        gameBox.packageName = "com.m4399.gamecenter";
        pm.installPackage(gameBox);
        // Installing the package alone does not make an implicit intent resolve: the router
        // activity and a filter carrying the action and CATEGORY_DEFAULT are both needed, since
        // startActivity with an implicit intent only matches filters that include the default
        // category.
        ComponentName router = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Router");
        pm.addActivityIfNotPresent(router);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(router, filter);
        // A new dialog is built for the second attempt because the first one was dismissed above.
        UserCenterHtmlDialog dialog = new UserCenterHtmlDialog(activity, "News", URL);
        dialog.show();
        navigate(dialog, link);
        // The handed-off link must show up as an intent started on the host activity with the
        // router action.
        assertEquals("com.m4399.gamecenter.action.ROUTER", awaitStarted(activity).getAction());
    }

    /**
     * Feeds a URL to the dialog's WebViewClient as a tapped link would; true means the client
     * handled the link itself, false means the WebView goes on to load it.
     */
    private static boolean navigate(UserCenterHtmlDialog dialog, String url) {
        WebView webView = dialog.findViewById(R.id.m4399_native_webview);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void toolWithoutGameBoxOpensInAppInTheOrientationItsUrlNames() throws Exception {
        UserCenterFragment.open(activity, URL);
        Fragment center = openPage(awaitStarted(activity));
        Object bridge = shadowOf((WebView) center.getView().findViewById(R.id.m4399_native_webview))
                .getJavascriptInterface("personalCenter");
        // toolItemClick takes one JSON string; its title and url are what the tool page is checked
        // against below.
        bridge.getClass().getMethod("toolItemClick", String.class).invoke(bridge, new JSONObject()
                .put("id", 5).put("title", "Tools").put("url", URL + "&toolHtmlDialogOrientation=landscape").toString());

        // The tool's intent is started from the centre fragment's own activity, not the test's
        // activity, so it is awaited there and an OperateActivity is built from it.
        OperateActivity tool = Robolectric.buildActivity(OperateActivity.class, awaitStarted(center.getActivity())).setup().get();
        Fragment page = tool.getSupportFragmentManager().findFragmentById(R.id.m4399_fragment_container);
        assertTrue(page instanceof HtmlOrientation);
        // landscape in the URL's toolHtmlDialogOrientation parameter must turn into
        // SCREEN_ORIENTATION_LANDSCAPE on the hosting activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tool.getRequestedOrientation());
        assertEquals("Tools", ((TextView) tool.findViewById(R.id.m4399_nav_title)).getText().toString());
        assertEquals(URL, shadowOf((WebView) tool.findViewById(R.id.m4399_native_webview)).getLastLoadedUrl());
    }
}
