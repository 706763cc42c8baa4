/*
 * Checks that the identity auth dialog opened by the anti-addiction guard closes after a
 * ForeignFragment page reports a real-name update and is then destroyed. A user with idcard_state
 * 0 is signed in and the guard restarted, so a CloseDialog appears. The page is then started
 * through HtmlFullScreenFragment54's builder and built from the intent the game activity started.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.m4399.operate.R;
import cn.m4399.operate.account.AccountTestSupport;
import cn.m4399.operate.anti.CloseDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import stubs.server.ProviderEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ForeignFragmentTest extends AccountTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void realNameDoneOnThePageClosesTheAuthDialogWhenThePageCloses() throws Exception {
        serverUser("ann", "s-ann", 0);
        UserModel user = user("93", "s-ann");
        user.accessToken = "t-s-ann";
        sdk.setUser(user);
        sdk.getAntiAddictionGuard().restart(true);
        final CloseDialog auth = awaitDialog(CloseDialog.class);

        HtmlFullScreenFragment54.builder().fragment(ForeignFragment.class)
                .url("https://m.gameapi.example/realname").start(activity, OperateActivity.class);
        Intent intent = awaitStarted(activity);
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        ForeignFragment foreign = (ForeignFragment) page.get().getSupportFragmentManager()
                .findFragmentById(R.id.m4399_fragment_container);
        // The server record is switched to idcard_state 3 before the event is sent, so whatever
        // the update leads to reads the verified state.
        ProviderEndpoints.users(server).get("s-ann").put("idcard_state", 3);
        foreign.send("{\"name\":\"sec:realname/updated\"}");
        page.destroy();

        // Each poll advances the main looper by a second so delayed work posted there can run
        // before the dialog is checked.
        waitFor("auth dialog closed", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !auth.isShowing();
        });
    }
}
