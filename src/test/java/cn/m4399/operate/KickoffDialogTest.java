/*
 * Runs a full SdkProvider init against StubServer, then shows KickoffDialog and lets its countdown
 * run on Robolectric's main looper. Two listeners record what the end of the countdown does. A
 * global init listener, set into OperateCenter by reflection, records the logout. A receiver
 * registered with DialogHelper's close filter records the close broadcast. Only these two write
 * the events list, which is checked once the countdown ends.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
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
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.extension.index.DialogHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KickoffDialogTest {
    private final List<String> events = new ArrayList<>();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void theCountdownEndsByClosingTheDialogsAndLoggingOut() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setSdkName("OperateSDK"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        StubServer.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final List<AlResult<Void>> init = new ArrayList<>();
        SdkProvider.getInstance().init(game, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                init.add(result);
            }
        });
        // Waits at most about three seconds, idling the looper each round so the init callback can
        // be delivered.
        for (int i = 0; i < 300 && init.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The private field is replaced directly, so the test's listener receives
        // onUserAccountLogout without a second init.
        Field listener = OperateCenter.class.getDeclaredField("onInitGlobalListener");
        listener.setAccessible(true);
        listener.set(OperateCenter.getInstance(), new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                events.add("logout:" + fromUserCenter);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
            }
        });
        game.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("close");
            }
        }, DialogHelper.createCloseFilter());

        // The last argument is the countdown in seconds, which the button text shows in brackets.
        KickoffDialog.show("Signed in elsewhere", "OK", 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KickoffDialog);
        TextView button = (TextView) dialog.findViewById(R.id.m4399_id_tv_positive);
        assertEquals("OK (3)", button.getText().toString());
        // A second kickoff while one shows is ignored.
        KickoffDialog.show("again", "OK", 9);
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // After two seconds the label reads 1, and nothing has been closed or logged out yet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("OK (1)", button.getText().toString());
        assertTrue(events.isEmpty());
        // The third second ends the count; the extra idle runs whatever that posted, the broadcast
        // included.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // events is passed as the failure message so the recorded calls show if the check fails;
        // the logout arrives with fromUserCenter false.
        assertTrue(events.toString(), events.contains("close") && events.contains("logout:false"));
    }
}
