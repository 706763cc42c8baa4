package cn.m4399.operate.comment;

import android.app.Dialog;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.AccountTestSupport;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentManagerTest extends AccountTestSupport {
    private final CommentManager manager = new CommentManager();

    @Before
    public void login() throws Exception {
        serverUser("bob", "s-bob", 2);
        PrefsStore.putString("key_auth_agreement_protocol", "1");
        List<AlResult<UserModel>> box = new ArrayList<>();
        AccountActions.loginWithUserModel(activity, user("92", "s-bob"), AccountActions.TYPE_LOGIN, into(box));
        assertEquals(16, await(box).code());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void requestShowsTheServersButtonsUntilCommented() throws Exception {
        manager.requestComment(activity);
        CommentDialog dialog = awaitDialog(CommentDialog.class);
        assertEquals("Go comment", ((Button) dialog.findViewById(R.id.m4399_ope_id_btn_top)).getText().toString());
        assertEquals("Don't remind", ((Button) dialog.findViewById(R.id.m4399_ope_id_btn_negative)).getText().toString());
        assertEquals("Later", ((Button) dialog.findViewById(R.id.m4399_ope_id_btn_positive)).getText().toString());
        dialog.findViewById(R.id.m4399_ope_id_btn_negative).performClick();
        assertFalse(dialog.isShowing());

        // The game box reports the comment; a new request shows the server's word instead.
        ((Set<String>) server.state.get("comments")).add(((Map<String, JSONObject>) server.state.get("users")).get("s-bob").optString("uid"));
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
        assertEquals(today() + ",1", PrefsStore.get(CommentDialog.notPromptTimesKey, ""));

        assertTimerStarts(false);
    }

    @Test
    public void totalLimitOfPromptsHolds() throws Exception {
        PrefsStore.put(CommentDialog.notPromptTimesKey, "2000-01-01,2");
        assertTimerStarts(true);

        PrefsStore.put(CommentDialog.notPromptTimesKey, "2000-01-01,3");
        assertTimerStarts(false);

        // "Experience again" as often as the prompt allows a day also stops it.
        PrefsStore.put(CommentDialog.notPromptTimesKey, "");
        PrefsStore.put(CommentDialog.experienceAgainTimesKey, today() + ",2");
        assertTimerStarts(false);
    }

    private void assertTimerStarts(boolean starts) throws Exception {
        manager.release();
        manager.entity = null;
        manager.checkCommentState();
        // Both answers (check and prompt) come back before the decision; give them time.
        for (int i = 0; i < 50 && manager.entity == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (starts) {
            assertNotNull(manager.entity);
            assertTrue(manager.entity.cycle > 0);
        } else {
            assertNull(manager.entity);
        }
    }
}
