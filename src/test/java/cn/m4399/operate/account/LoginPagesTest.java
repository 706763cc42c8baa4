/*
 * Drives the account login pages end to end under Robolectric. Each test starts a login through
 * AccountActions.loginAfterAgreement, accepts the agreement dialog, and then inspects the page
 * that the started activity hosts. The tests cover the game-box relay, the web login page with its
 * JavaScript bridge and download listener, and the quick-auth account chooser. The activity, sdk,
 * server entries and await helpers all come from AccountTestSupport, and login results collect in
 * a list that into(box) fills.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.QuickAuthItem;
import cn.m4399.operate.R;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest extends AccountTestSupport {
    /**
     * Package name that installGameBox registers and that the relay's OAuth intent must target.
     */
    private static final String GAME_BOX = "com.m4399.gamecenter";

    /**
     * Only the package name is filled in before the PackageInfo is registered with the shadow
     * package manager, so lookups for GAME_BOX find the package from then on.
     */
    private void installGameBox() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME_BOX;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Starts a login and agrees; gives the SDK page it opens.
     */
    private Fragment startLogin(List<AlResult<UserModel>> box) throws Exception {
        // The agreement must be accepted before the login activity starts. awaitStarted then takes
        // that intent, and openPage returns the fragment it hosts, which depends on config such as
        // gameBoxEnabled being set before this call.
        AccountActions.loginAfterAgreement(activity, AccountActions.TYPE_LOGIN, into(box));
        awaitDialog(AgreementDialog.class).findViewById(R.id.m4399_ope_id_btn_positive).performClick();
        return openPage(awaitStarted(activity));
    }

    @Test
    public void gameBoxOauthLogsInWithItsRefreshToken() throws Exception {
        installGameBox();
        sdk.getRuntimeConfig().loginConfig.gameBoxEnabled = true;
        // Registers frank under refresh:rt-frank, the same token the game box hands back below, so
        // the login can only succeed if the relay passes that token on.
        serverUser("frank", "refresh:rt-frank", 3);
        List<AlResult<UserModel>> box = new ArrayList<>();
        Fragment relay = startLogin(box);
        // With the package installed and gameBoxEnabled on, the page that opens is the relay, not
        // the web page.
        assertTrue(relay instanceof GameBoxFragment);

        // The relay launches the game box for a result as soon as it opens. Its action, package
        // and client_id extra are checked before any result is fed back.
        ShadowActivity.IntentForResult launch = shadowOf(relay.getActivity()).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", launch.intent.getAction());
        assertEquals(GAME_BOX, launch.intent.getPackage());
        assertEquals(sdk.getRuntimeConfig().app.clientId, launch.intent.getStringExtra("client_id"));

        // Feeds back request code 520 with a udid, uid, account type and refresh token. The relay
        // must store the udid, log frank in and finish its activity.
        relay.onActivityResult(520, Activity.RESULT_OK, new Intent().putExtra("udid", "u-1")
                .putExtra("uid", "95").putExtra("account_type", "4399").putExtra("refresh_token", "rt-frank"));
        assertEquals(16, await(box).code());
        assertEquals("frank", sdk.getUser().name);
        assertEquals("u-1", sdk.getUdid());
        assertTrue(relay.getActivity().isFinishing());
    }

    @Test
    public void gameBoxCancelAndWebBackReportUserCancel() throws Exception {
        installGameBox();
        sdk.getRuntimeConfig().loginConfig.gameBoxEnabled = true;
        List<AlResult<UserModel>> box = new ArrayList<>();
        Fragment relay = startLogin(box);
        assertEquals(GAME_BOX, shadowOf(relay.getActivity()).getNextStartedActivity().getPackage());
        // A cancelled result with null data must still deliver a result to the box.
        relay.onActivityResult(520, Activity.RESULT_CANCELED, null);
        assertEquals(18, await(box).code());

        // With the switch off, the second login opens the web page instead. Pressing back there
        // must report the same code as the relay's cancel and finish the activity.
        sdk.getRuntimeConfig().loginConfig.gameBoxEnabled = false;
        List<AlResult<UserModel>> web = new ArrayList<>();
        Fragment page = startLogin(web);
        page.getActivity().onBackPressed();
        assertEquals(18, await(web).code());
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void webPageBridgeAndLinks() throws Exception {
        Fragment page = startLogin(new ArrayList<AlResult<UserModel>>());
        WebView webView = page.getView().findViewById(R.id.m4399_native_webview);
        // The bridge is fetched under the name the page's script uses, so the test calls exactly
        // what the page would call.
        LoginWebFragment.WechatSupport bridge =
                (LoginWebFragment.WechatSupport) shadowOf(webView).getJavascriptInterface("javaWechatLoginSupport");

        // The page's game-box download starts once; a second click finds it running.
        String apk = "https://m.4399api.com/gamebox.apk";
        // Only the URL matters here, since the status below is looked up by that URL; the user
        // agent, disposition and MIME type are empty and the length is 0.
        shadowOf(webView).getDownloadListener().onDownloadStart(apk, "", "", "", 0);
        assertEquals(2, bridge.getUrlStatus(apk));
        shadowOf(webView).getDownloadListener().onDownloadStart(apk, "", "", "", 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m4399_download_toast_running),
                ShadowToast.getTextOfLatestToast());

        // The answer changes after installGameBox, so the bridge must query the package manager on
        // every call rather than keep its first answer.
        assertFalse(bridge.isGameBoxInstalled());
        installGameBox();
        assertTrue(bridge.isGameBoxInstalled());
        // doOauthLogin starts the same for-result launch as the relay, but from the web page's
        // activity.
        bridge.doOauthLogin();
        assertEquals(GAME_BOX, shadowOf(page.getActivity()).getNextStartedActivityForResult().intent.getPackage());

        // A customer-service link opens the full-screen page.
        navigate(page, "https://m.4399api.com/help.html?from=sdk_54kf");
        // The help page is opened through a generic host activity, and the fragment to show is
        // named in a string extra.
        Intent service = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(HtmlFullScreenFragment54.class.getName(), service.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
    }

    @Test
    public void quickAuthChooserListsAccountsAndCancels() {
        // Both items share a masked phone. The assertions check that only the first row shows its
        // latest label, while the second keeps it INVISIBLE rather than GONE.
        QuickAuthDialog dialog = new QuickAuthDialog(activity, "Game", Arrays.asList(
                new QuickAuthItem("1", "ann", "138****0000", "", "https://m.4399api.com/a.png"),
                new QuickAuthItem("2", "ben", "138****0000", "", "https://m.4399api.com/b.png")));
        // A one-element array lets the anonymous listener set a flag, because captured locals must
        // be effectively final.
        final boolean[] cancelled = new boolean[1];
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface d) {
                cancelled[0] = true;
            }
        });
        dialog.show();

        assertEquals("Game", ((TextView) dialog.findViewById(R.id.m4399_ope_id_tv_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.m4399_ope_id_lv);
        // Rows are built straight from the adapter with no recycled view, which is enough to read
        // their bound text and label visibility.
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("ann", ((TextView) first.findViewById(R.id.m4399_ope_id_tv_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.m4399_ope_id_tv_latest_label).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.m4399_ope_id_tv_latest_label).getVisibility());

        dialog.findViewById(R.id.m4399_ope_id_iv_close).performClick();
        // Dialog delivers its cancel callback as a message on the main looper, so the looper must
        // be idled before the flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled[0]);
    }
}
