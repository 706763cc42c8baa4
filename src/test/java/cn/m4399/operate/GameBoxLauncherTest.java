/*
 * Checks how GameBoxLauncher picks where a page opens. If an activity resolves for the
 * game-details action, showOn starts it with a game_id extra and shows no dialog. Otherwise an
 * HTML URL opens in HtmlFullScreenDialog, and with no URL a ConfirmDialog appears instead. setUp
 * initialises the SDK and the config and builds a fresh activity for each test.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.Sdk;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameBoxLauncherTest {
    private Activity game;

    @Before
    public void setUp() {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setSdkName("OperateSDK"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void withTheGameBoxItsPageOpensThere() {
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "com.m4399.gamecenter.Router";
        // Registering a resolver for this action makes the package manager report an activity for
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.GAME_DETAILS"), box);

        new GameBoxLauncher().setHtmlUrl("https://www.game.example/detail").forGameDetails().showOn(game);
        // Idling the main looper lets posted work run before the started activity and dialogs are
        // inspected.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", started.getAction());
        assertTrue(started.hasExtra("game_id"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutItTheWebPageShowsOrElseTheDownloadPrompt() {
        new GameBoxLauncher().setHtmlUrl("https://www.game.example/strategy").forStrategy().showOn(game);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlFullScreenDialog);

        // No HTML URL is set here, so the web page cannot be shown and the prompt appears.
        new GameBoxLauncher().forStrategy().showOn(game);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }
}
