/*
 * Runs OperateCenter.init through the shared StartSupport helpers, which supply the activity, the
 * StubServer, the told list and the waits. Each test first sets the server state or the saved
 * user. It then checks what the init listener was told and which screen or dialog the start-up
 * showed.
 */
package cn.m4399.operate;

import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import cn.m4399.operate.component.OperateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest extends StartSupport {

    @SuppressWarnings("unchecked")
    @Test
    public void initRestoresTheSavedUserOnceTheGameIsBought() throws Exception {
        OperateCenter.getInstance().init(game, listener("game"));
        // The saved user and the game-center answer are set after init is called, so start-up
        // picks them up while it is running.
        savedUser("42", "alice");
        gameCenterAnswers("42", 3);

        awaitTold();
        assertEquals("[game:true:alice]", told.toString());
        // The restored user id is also reported to the server under pad.usage.
        assertTrue(((List<String>) server.state.get("pad.usage")).contains("42"));
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void startUpWaitsWhileTheGameIsNotBought() throws Exception {
        OperateCenter.getInstance().init(game, listener("game"));
        // With this answer, start-up stops on the returned OperateActivity. It stays open and
        // offers the purchase action as its third item.
        OperateActivity gate = gameCenterAnswers("42", 2);

        assertTrue(told.isEmpty());
        assertFalse(gate.isFinishing());
        assertEquals(gate.getString(R.string.m4399_pad_purchase_now), ((TextView) ((ViewGroup)
                gate.findViewById(R.id.m4399_pad_id_ll_item)).getChildAt(2)
                .findViewById(R.id.m4399_pad_tv_set_action)).getText().toString());
    }

    @Test
    public void theMaintenanceNoticeComesFirstAndItsDismissGoesOn() throws Exception {
        // The config override turns on a cancelable maintenance notice. Start-up shows it as an
        // AgreementDialog before starting any activity.
        server.state.put("config.override", new JSONObject().put("maintain", new JSONObject()
                .put("enabled", true).put("state", true).put("cancelable", true).put("title", "Maintenance")
                .put("url", "https://sdk-api.example/openapiv2/maintain.html?until=10:00")));

        OperateCenter.getInstance().init(game, listener("game"));

        waitFor("the maintenance notice", new Cond() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AgreementDialog;
            }
        });
        assertNull(shadowOf(game).peekNextStartedActivity());
        // Dismissing the notice is what lets start-up go on and start its next activity.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void aSecondInitWhileTheFirstRunsIsRefused() throws Exception {
        // A failed config request ends the first init with false and an empty user name; the
        // second listener is never told.
        server.state.put("config.fail", true);

        OperateCenter.getInstance().init(game, listener("first"));
        OperateCenter.getInstance().init(game, listener("second"));

        awaitTold();
        ShadowLooper.idleMainLooper();
        assertEquals("[first:false:]", told.toString());
    }
}
