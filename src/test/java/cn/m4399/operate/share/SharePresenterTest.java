/*
 * Drives the share sheet end to end. Setup initialises Sdk and the game config. It registers user
 * u1 under state s1 on the stub server and logs that user in through SdkProvider. Each test calls
 * SharePresenter.loadAndShow from a plain activity, then builds the started OperateActivity by
 * hand from the captured intent. The tests then check channel lists, card making and saving, the
 * missing game box prompt, and the relay of a share to an installed game box.
 */
package cn.m4399.operate.share;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Sdk;
import stubs.server.ProviderEndpoints;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share sheet of a logged-in user, with the share config from the server stand-in; the game
 * box is played by Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SharePresenterTest {
    /**
     * Plain host activity that every share flow is launched from.
     */
    private Activity game;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1").setSdkName("OperateSDK"));
        // Each test has its own app dirs; the storage dir of an earlier test's Options is dropped.
        Sdk.getOptions().setMainDir(null);
        // The game key "g1" matches the app id, and the sheet title below shows it.
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        StubServer server = StubServer.start();
        // The stub user record is keyed by the same state "s1" given to the logged-in user below,
        // so server lookups for this user resolve to uid u1.
        ProviderEndpoints.users(server).put("s1", new JSONObject().put("uid", "u1"));
        UserModel user = new UserModel();
        user.uid = "u1";
        user.state = "s1";
        SdkProvider.getInstance().setUser(user);
        // This must be created after login and config, since loadAndShow is called on it in every
        // test.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper each
     * round so background work can post back and start an activity. It peeks without consuming,
     * then takes the intent so later calls see only newer starts.
     */
    private static Intent started(Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        for (int i = 0; i < 500 && shadow.peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("nothing started", shadow.peekNextStartedActivity());
        return shadow.getNextStartedActivity();
    }

    /**
     * Robolectric records the start but does not launch it, so the sheet activity is built here
     * from the recorded intent.
     */
    private OperateActivity openSheet() throws Exception {
        SharePresenter.loadAndShow(game);
        return Robolectric.buildActivity(OperateActivity.class, started(game)).setup().get();
    }

    /**
     * Reads item names from the grid's adapter in adapter order, which is the order the assertions
     * compare against.
     */
    private static List<String> names(Activity sheet, int grid) {
        GridView view = (GridView) sheet.findViewById(grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((ShareModel.ItemEntity) view.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void sheetShowsTheServersChannels() throws Exception {
        OperateActivity sheet = openSheet();
        // The title text ends in "g1", so it takes the game key set in setup.
        assertEquals("Share Game g1", ((TextView) sheet.findViewById(R.id.m4399_ope_id_tv_share_title)).getText().toString());
        assertEquals("[Feed, Group, Message]", names(sheet, R.id.m4399_ope_id_gv_share_internal).toString());
        // Position 0 of this grid is "Make card", position 3 is "WeChat"; the later tests click by
        // these positions.
        assertEquals("[Make card, QQ, QZone, WeChat, Moments]", names(sheet, R.id.m4399_ope_id_gv_share_external).toString());
    }

    @Test
    public void madeCardIsCachedAndSavedToTheGallery() throws Exception {
        OperateActivity sheet = openSheet();
        ((GridView) sheet.findViewById(R.id.m4399_ope_id_gv_share_external)).performItemClick(null, 0, 0);
        // The click on "Make card" works in the background; this waits until its slot turns into
        // "Save", using the same bound as started().
        for (int i = 0; i < 500 && !names(sheet, R.id.m4399_ope_id_gv_share_external).contains("Save"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("[Save, QQ, QZone, WeChat, Moments]", names(sheet, R.id.m4399_ope_id_gv_share_external).toString());
        // The card file name carries the user's uid, u1.
        assertTrue(new File(Sdk.getOptions().getStorageDir(), "pictures/card-u1.png").exists());

        // The permission is granted only now, so the second click at position 0, which is now
        // "Save", can write to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((GridView) sheet.findViewById(R.id.m4399_ope_id_gv_share_external)).performItemClick(null, 0, 0);
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingWithoutGameBoxAsksToDownloadIt() throws Exception {
        OperateActivity sheet = openSheet();
        GridView internal = (GridView) sheet.findViewById(R.id.m4399_ope_id_gv_share_internal);
        // Position 0 is "Feed". No game box package is installed in this test, so a dialog asks to
        // download it and no activity starts.
        internal.performItemClick(null, 0, 0);

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.m4399_component_tv_message);
        assertEquals(sheet.getString(R.string.m4399_ope_game_box_down_msg_ask), message.getText().toString());
        assertTrue(shadowOf(sheet).peekNextStartedActivity() == null);
    }

    @Test
    public void gameBoxGetsTheShareAndItsReturnClosesTheSheet() throws Exception {
        // Installs a fake game box package with an activity that answers the SHARE action in the
        // default category, so share intents for the box resolve.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        pm.installPackage(box);
        ComponentName share = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Share");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.SHARE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(share, filter);

        OperateActivity sheet = openSheet();
        GridView external = (GridView) sheet.findViewById(R.id.m4399_ope_id_gv_share_external);
        // Position 3 is WeChat. Its package is not installed, so only a toast appears and nothing
        // is started.
        external.performItemClick(null, 3, 3);
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        GridView internal = (GridView) sheet.findViewById(R.id.m4399_ope_id_gv_share_internal);
        // Position 1 is "Group". The sheet starts another OperateActivity as a relay, and the
        // relay starts the game box for a result.
        internal.performItemClick(null, 1, 1);
        OperateActivity relay = Robolectric.buildActivity(OperateActivity.class, started(sheet)).setup().get();

        // The relay's request to the game box carries the channel, the content type and share data
        // holding the logged-in uid.
        ShadowActivity.IntentForResult asked = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("group", asked.intent.getStringExtra("to_channel"));
        assertEquals("game", asked.intent.getStringExtra("content_type"));
        assertEquals("u1", new JSONObject(asked.intent.getStringExtra("shareData")).getString("uid"));
        // Hands RESULT_OK back to the relay; the asserts show that both the relay and the sheet
        // behind it then finish.
        shadowOf(relay).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertTrue(relay.isFinishing());
        assertTrue(sheet.isFinishing());
    }
}
