/*
 * Runs the chain of popups after login against the stub server. The server state holds the notice,
 * the VIP coupons and the new-player coupon; fetchNotice shows the first popup, and pressing each
 * popup's button closes it and brings up the next. next waits for a dialog other than the previous
 * one, so the popups are checked strictly in order. The test sets up Sdk, the config, the server,
 * a game activity and a user itself, and tearDown stops the server.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.coupon.VipNoticeHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The post-login chain of the VIP notice, VIP coupon and new-coupon popups.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponPopupsTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Runs the main looper for up to 200 rounds of 10 ms, about two seconds, until the latest
     * dialog is no longer the previous one; passing null waits for the first dialog.
     */
    private static Dialog next(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == previous; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame("no new popup", previous, dialog);
        return dialog;
    }

    /**
     * Reads a text view by id; a missing or non-text view fails with an exception.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void popupsShowTheServersItemsAndTheirButtonsAct() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        StubServer server = StubServer.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The init result is ignored; the popups only need the config to be loaded.
        SdkProvider.getInstance().init(game, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
            }
        });
        UserModel user = new UserModel();
        user.uid = "1002";
        user.state = "s-1002";
        // Only uid and state are set; the state ends up in the read marker the server records
        // below.
        SdkProvider.getInstance().setUser(user);

        // The content holds one line break, so the notice is expected to build one child view per
        // line, two in all.
        server.state.put("vip.notice", new JSONObject().put("title", "VIP 2").put("content", "one\ntwo")
                .put("button", new JSONObject().put("name", "Got it")));
        // Two coupon entries give the pager two pages, and the cancel button takes its label,
        // Later, from btn_cancel.
        server.state.put("vip.coupons", new JSONObject()
                .put("coupons", new JSONArray().put(new JSONObject().put("id", "v1").put("quota", "5"))
                        .put(new JSONObject().put("id", "v2").put("quota", "8")))
                .put("config", new JSONObject().put("title", "VIP coupons")
                        .put("btn_ok", new JSONObject().put("name", "Take").put("func", "jump-to-post-coupon"))
                        .put("btn_cancel", new JSONObject().put("name", "Later").put("func", "close"))));
        server.state.put("coupon.new", new JSONObject().put("id", 9).put("quota", 8).put("type", 1)
                .put("name", "New player coupon").put("config", new JSONObject().put("title", "For you")
                        .put("btn_ok", new JSONObject().put("name", "Get").put("func", "close_get"))));

        new VipNoticeHelper().fetchNotice();
        // null as the previous dialog means any dialog counts as the first popup.
        Dialog notice = next(null);
        assertEquals("VIP 2", text(notice, R.id.m4399_ope_id_tv_coupon_dialog_title));
        assertEquals(2, ((LinearLayout) notice.findViewById(R.id.m4399_ope_vip_upgrade_ll)).getChildCount());
        notice.findViewById(R.id.m4399_ope_id_btn_coupon_get).performClick();
        assertFalse(notice.isShowing());

        Dialog vip = next(notice);
        // Closing the notice marks it read on the server under the user's state, vip.read:s-1002.
        assertTrue(server.state.containsKey("vip.read:s-1002"));
        ViewPager pager = (ViewPager) vip.findViewById(R.id.m4399_ope_vip_coupon_new_viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Later", text(vip, R.id.m4399_ope_id_btn_coupon_cancel));
        // The cancel button's func is close, so it only closes this popup and the chain goes on to
        // the new-coupon popup.
        vip.findViewById(R.id.m4399_ope_id_btn_coupon_cancel).performClick();
        assertFalse(vip.isShowing());

        Dialog coupon = next(vip);
        assertEquals("New player coupon", text(coupon, R.id.m4399_ope_id_tv_coupon_name));
        // The integer quota 8 from the server is shown as the text 8.
        assertEquals("8", text(coupon, R.id.m4399_ope_id_tv_coupon_quota));
        coupon.findViewById(R.id.m4399_ope_id_btn_coupon_get).performClick();
        assertFalse(coupon.isShowing());
        // The close_get button closes the popup and shows the success toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.m4399_ope_account_coupon_dialog_get_success), ShadowToast.getTextOfLatestToast());
    }
}
