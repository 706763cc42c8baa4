/*
 * Robolectric tests of CommentManager against the stub server and logged-in user that
 * LoggedInSupport provides. They cover the server-given dialog buttons, the switch to a server
 * message once a comment is recorded, and the prompt counters kept in PrefsStore as "date,count".
 * They also check when the timed prompt starts, its stop on a user switch, and the hand-off to the
 * game box and back.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.extension.LoggedInSupport;
import cn.m4399.operate.component.OperateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentManagerTest extends LoggedInSupport {
    /**
     * JUnit creates a new test instance per method, so each test gets a fresh manager.
     */
    private final CommentManager manager = new CommentManager();

    /**
     * Uses the yyyy-MM-dd form in the default locale, matching the date part of the stored
     * counters.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void requestShowsTheServersButtonsUntilCommented() throws Exception {
        manager.requestComment(activity);
        CommentDialog dialog = awaitDialog(CommentDialog.class);
        // The three button texts are those the stub server's reply supplies.
        assertEquals("Go comment", ((Button) dialog.findViewById(R.id.m4399_ope_id_btn_top)).getText().toString());
        assertEquals("Don't remind", ((Button) dialog.findViewById(R.id.m4399_ope_id_btn_negative)).getText().toString());
        assertEquals("Later", ((Button) dialog.findViewById(R.id.m4399_ope_id_btn_positive)).getText().toString());
        dialog.findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        assertFalse(dialog.isShowing());

        // The game box reports the comment; a new request shows the server's word instead.
        ((Set<String>) server.state.get("comments")).add(serverUser().optString("uid"));
        // Cleared so that the latest dialog, if any, comes from the second request.
        ShadowDialog.reset();
        manager.requestComment(activity);
        waitFor("the server's message", new Condition() {
            @Override
            public boolean holds() {
                return "You have already commented, thanks".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof CommentDialog);
    }

    @Test
    public void dontRemindStopsTheTimedPromptForTheDay() throws Exception {
        manager.requestComment(activity);
        awaitDialog(CommentDialog.class).findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        // The first Don't remind of a day stores today's date with count 1.
        assertEquals(today() + ",1", PrefsStore.get(CommentDialog.notPromptTimesKey, ""));

        // After that, the check must leave the timed prompt off.
        assertTimerStarts(false);
    }

    @Test
    public void totalLimitOfPromptsHolds() throws Exception {
        // A count of 2 from another day still lets the timer start, while 3 stops it, so this
        // limit is counted across days.
        PrefsStore.put(CommentDialog.notPromptTimesKey, "2000-01-01,2");
        assertTimerStarts(true);

        PrefsStore.put(CommentDialog.notPromptTimesKey, "2000-01-01,3");
        assertTimerStarts(false);

        // "Experience again" as often as the prompt allows a day also stops it.
        PrefsStore.put(CommentDialog.notPromptTimesKey, "");
        PrefsStore.put(CommentDialog.experienceAgainTimesKey, today() + ",2");
        assertTimerStarts(false);
    }

    @Test
    public void aSwitchOfUserStopsTheTimedPrompt() throws Exception {
        assertTimerStarts(true);
        // The server and the SDK both switch to another user before the timer fires.
        serverUser("ann", "s-ann", 2);
        sdk.setUser(user("93", "s-ann"));

        // Advances the main looper by one full cycle, in seconds, so a prompt that was due would
        // have appeared.
        ShadowLooper.idleMainLooper(manager.entity.cycle, TimeUnit.SECONDS);
        awaitQuiet();
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentDialog);
    }

    private void assertTimerStarts(boolean starts) throws Exception {
        // The running timer is released and entity cleared, so a null entity afterwards means the
        // check chose not to start it.
        manager.release();
        manager.entity = null;
        manager.checkCommentState();
        // Both answers (check and prompt) come back before the decision.
        awaitQuiet();
        if (starts) {
            assertNotNull(manager.entity);
            assertTrue(manager.entity.cycle > 0);
        } else {
            assertNull(manager.entity);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void goCommentSendsThePlayerToTheGameBoxAndReportsBack() throws Exception {
        manager.requestComment(activity);
        CommentDialog dialog = awaitDialog(CommentDialog.class);
        dialog.findViewById(R.id.m4399_ope_id_btn_top).performClick();
        // Robolectric only records started activities, so the page is built by hand from the
        // intent the click started.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(activity)).setup().get();
        // No game box: the player is asked to download it.
        assertTrue(page.isFinishing());
        assertEquals(page.getString(R.string.m4399_ope_game_box_down_msg_ask), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.m4399_component_tv_message)).getText().toString());

        // Installs a package under the game box's name whose router activity answers the ROUTER
        // action in the default category, so the implicit intent resolves.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0";
        pm.installPackage(box);
        ComponentName router = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Router");
        pm.addActivityIfNotPresent(router);
        IntentFilter filter = new IntentFilter("com.m4399.gamecenter.action.ROUTER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(router, filter);
        dialog.findViewById(R.id.m4399_ope_id_btn_top).performClick();
        page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(activity)).setup().get();
        // The page started the box for a result, with the route to the game detail page.
        Intent toBox = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("gamedetail/activity", toBox.getStringExtra("routerUrl"));

        // The player commented in the game box; back in the game the prompt closes with thanks.
        ((Set<String>) server.state.get("comments")).add(serverUser().optString("uid"));
        // Returning RESULT_OK makes the manager check again; since the server now has the comment,
        // the thanks toast shows and the dialog closes.
        shadowOf(page).receiveResult(toBox, Activity.RESULT_OK, null);
        waitFor("the thanks", new Condition() {
            @Override
            public boolean holds() {
                return "Thanks for your comment".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(dialog.isShowing());
    }
}
