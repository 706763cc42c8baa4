/*
 * Carries a recharge from the game's startRecharge call to its listener against the stub server's
 * billing endpoints. setUp logs a user in and lists one page channel; openCashier starts the
 * recharge and builds RechargeActivity from the intent the game activity receives, and
 * payAndReturn confirms, leaves for the pay page, optionally marks the order paid on the server
 * and resumes the cashier until a status page appears. Each listener call lands in results. The
 * RechargeManager singleton keeps order, session and pending work between tests, so tearDown
 * cancels and resets it before the server stops.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.R;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.RechargeEndpoints;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recharge from the game's call to its listener, against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeFlowTest {
    private StubServer server;
    private Activity game;
    /**
     * Listener calls in order, each as success, code and message; tests check that exactly one
     * arrives per recharge.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final OperateCenter.OnRechargeFinishedListener listener =
            new OperateCenter.OnRechargeFinishedListener() {
                @Override
                public void onRechargeFinished(boolean success, int code, String msg) {
                    results.add(new Object[]{success, code, msg});
                }
            };

    @Before
    public void setUp() throws Exception {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setAppId("g1"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        server = StubServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkProvider.getInstance().init(game, new Callback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
            }
        });
        UserModel user = new UserModel();
        user.uid = "1001";
        user.state = "s-1001";
        user.accessToken = "t-1001";
        user.name = "player";
        // A full user, because the cashier shows the name and the billing calls need uid, state
        // and token.
        SdkProvider.getInstance().setUser(user);
        // One page channel (77) for up to 100 yuan.
        server.state.put("pay.channels", new JSONArray().put(new JSONObject().put("id", "77")
                .put("name", "page").put("max", 100).put("inquiry_timeout", 3)));
    }

    @After
    public void tearDown() {
        RechargeManager manager = RechargeManager.getInstance();
        // Cancelled before reset so no queued query or poll from this test can reach the next one.
        manager.cancelPending();
        manager.reset();
        // The next test loads its own pay config.
        SdkProvider.getInstance().removeObserver(manager.session);
        manager.session.gameUnion = null;
        StubServer.stop();
    }

    /**
     * Each round runs queued main-looper work and then sleeps 20 ms so background work can post
     * back; 100 rounds is about two seconds.
     */
    private void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the recharge and opens the cashier it asks for.
     */
    private ActivityController<RechargeActivity> openCashier(Order order) throws Exception {
        RechargeManager.getInstance().startRecharge(game, order, listener);
        Intent next = null;
        // The loop also ends on a listener result, so a recharge that fails early is reported in
        // the assertion message instead of after all 200 rounds.
        for (int i = 0; i < 200 && next == null && results.isEmpty(); i++) {
            idle(1);
            next = shadowOf(game).getNextStartedActivity();
        }
        assertNotNull("cashier not opened: " + results, next);
        // Only created here: the task list below needs the built activity as its context, and has
        // to be in place before the remaining lifecycle runs.
        ActivityController<RechargeActivity> cashier = Robolectric.buildActivity(RechargeActivity.class, next).create();
        // The cashier checks the pay result only while it is the top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(cashier.get(), RechargeActivity.class);
        shadowOf((ActivityManager) cashier.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // The rest of the lifecycle up to visible, with the task list already set.
        return cashier.start().postCreate(null).resume().visible();
    }

    /**
     * Confirms on the cashier, comes back from the pay page and waits for the status page.
     */
    private RechargeActivity payAndReturn(ActivityController<RechargeActivity> cashier, boolean paid)
            throws Exception {
        RechargeActivity activity = cashier.get();
        // Past the confirm button's two-second guard.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Confirming must open the pay page as an ACTION_VIEW intent started from the cashier.
        activity.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        Intent page = null;
        for (int i = 0; i < 200 && page == null; i++) {
            idle(1);
            page = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The pay id exists only once the order has been submitted, which the started pay page
        // shows.
        String payId = RechargeManager.getInstance().getOrder().getPayId();
        if (paid) {
            // markPaid returns true only when the server knows this pay id.
            assertTrue(RechargeEndpoints.markPaid(server, payId));
        }
        // Pausing and resuming plays the return from the pay page, which is what makes the cashier
        // query the result.
        cashier.pause().resume();
        // Up to 40 rounds of half a second of looper time plus 100 ms of real time, about 20
        // seconds of looper time; it stops at the success page (coupon view) or the status
        // details, and callers assert which one showed.
        for (int i = 0; i < 40 && activity.findViewById(R.id.m4399_pay_status_coupon) == null
                && activity.findViewById(R.id.m4399_pay_status_details) == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return activity;
    }

    @Test
    public void paidOrderReachesCashierAndReportsSuccess() throws Exception {
        // A second page channel (126) for up to 20 yuan, listed first.
        server.state.put("pay.channels", new JSONArray().put(new JSONObject().put("id", "126").put("max", 20))
                .put(new JSONObject().put("id", "77").put("max", 100).put("inquiry_timeout", 3)));
        final List<String> delivered = new ArrayList<>();
        RechargeManager manager = RechargeManager.getInstance();
        manager.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public void onDeliveringGoods(String mark, int money, String commodity) {
                delivered.add(mark + ":" + money + ":" + commodity);
            }
        });
        // Channel 126 is listed first but takes at most 20, so a 30 order is expected to go
        // through channel 77.
        ActivityController<RechargeActivity> cashier = openCashier(new Order(30, "mark_1").commodity("gem"));
        RechargeActivity activity = cashier.get();
        assertEquals("30", ((TextView) activity.findViewById(R.id.m4399_tv_payable_value)).getText().toString());
        assertEquals("player", ((TextView) activity.findViewById(R.id.m4399_tv_user_name)).getText().toString());

        payAndReturn(cashier, true);
        assertNotNull("success page", activity.findViewById(R.id.m4399_pay_status_coupon));
        // Leaving the success page ends the recharge: one result with success true and code 0, and
        // the cashier finishing.
        activity.onBackPressed();

        assertEquals(1, results.size());
        assertEquals(true, results.get(0)[0]);
        assertEquals(0, results.get(0)[1]);
        assertTrue(activity.isFinishing());

        // The goods are delivered once, however often the queue polls.
        for (int i = 0; i < 3; i++) {
            manager.getOrderHistory().start();
            idle(30);
        }
        assertEquals(Collections.singletonList("mark_1:30:gem"), delivered);

        // The history shows the order paid, and the next cashier starts on the channel paid with.
        assertEquals(0, manager.getHistoryCache().records()[0].status);
        // Cleared because openCashier's wait ends as soon as results is not empty.
        results.clear();
        openCashier(new Order(10, "mark_6"));
        // 10 is within channel 126's cap of 20, yet channel 77 is chosen because it was the one
        // last paid with.
        assertEquals("77", manager.getOrder().getChannelId());
    }

    @Test
    public void gameCardOrderPaidWhileItIsQueriedSucceeds() throws Exception {
        // Channel 222 accepts only the listed amount, 30, which is what the order asks for.
        server.state.put("pay.channels", new JSONArray().put(new JSONObject().put("id", "222")
                .put("allow_money", new JSONArray().put(30)).put("inquiry_timeout", 10)));
        RechargeActivity activity = openCashier(new Order(30, "mark_7")).get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        // The first confirm only moves to the card form; the second, three looper seconds later,
        // is past the button guard again.
        idle(5);
        ((EditText) activity.findViewById(R.id.m4399_pay_card_serial)).setText("1234567890");
        ((EditText) activity.findViewById(R.id.m4399_pay_card_code)).setText("4321");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        // Past the card warning, the order is submitted and queried.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_id_tv_positive).performClick();
        // Waits until the submitted order has a pay id, so it is known to the server before being
        // marked paid.
        for (int i = 0; i < 200 && RechargeManager.getInstance().getOrder().getPayId() == null; i++) {
            idle(1);
        }
        // The first query finds the order still open; then the card is paid.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Nothing may reach the listener while the order is still open.
        assertTrue(results.isEmpty());
        assertTrue(RechargeEndpoints.markPaid(server, RechargeManager.getInstance().getOrder().getPayId()));
        for (int i = 0; i < 40 && activity.findViewById(R.id.m4399_pay_status_coupon) == null; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        activity.onBackPressed();
        assertEquals(0, results.get(0)[1]);
    }

    @Test
    public void bestUsableCouponIsChosen() throws Exception {
        // Expiry times are in seconds, matching the expire_at the server hands back.
        long now = System.currentTimeMillis() / 1000;
        server.state.put("coupon.wallet", new JSONArray()
                .put(coupon("small", 5, 10, now + 900))
                .put(coupon("later", 10, 20, now + 900))
                .put(coupon("sooner", 10, 20, now + 600))
                .put(coupon("min_too_high", 20, 50, now + 600))
                .put(coupon("expired", 20, 20, now - 60)));
        // For a 30 order, min_too_high needs 50 and expired has passed, leaving small (5), later
        // and sooner (both 10, expiring in 900 and 600 s).
        openCashier(new Order(30, "mark_5"));
        RechargeManager manager = RechargeManager.getInstance();
        // Larger quota first, then the earlier expiry.
        assertEquals("sooner", manager.getOrder().getCouponId());
        // The payable amount is the order minus the coupon: 30 - 10 = 20.
        assertEquals(20, manager.getOrder().getPayAmount());

        // At equal quota, a higher quota-to-minimum rate wins.
        Coupon better = new Coupon();
        better.id = "better_rate";
        better.quota = 10;
        better.minRecharge = 10;
        manager.getCouponProvider().getCouponList().add(better);
        // better_rate gives 10 for a minimum of 10, a rate of 1.0, against 10 for 20 (0.5) for
        // sooner.
        assertEquals("better_rate", manager.chooseCoupon("77"));
    }

    private static JSONObject coupon(String id, int quota, int min, long expire) throws Exception {
        // Builds a wallet entry with the field names the server returns.
        return new JSONObject().put("id", id).put("quota", quota).put("min_recharge", min).put("expire_at", expire);
    }

    @Test
    public void unpaidOrderEndsAsTheStatusPageSays() throws Exception {
        // Not marked paid, so the cashier ends on the status details page instead of the success
        // page.
        RechargeActivity activity = payAndReturn(openCashier(new Order(30, "mark_2")), false);
        TextView details = (TextView) activity.findViewById(R.id.m4399_pay_status_details);
        assertNotNull("status page", details);
        activity.onBackPressed();

        assertEquals(1, results.size());
        assertEquals(2, results.get(0)[1]);
        // The listener gets code 2 and exactly the text the status page showed.
        assertEquals(details.getText().toString(), results.get(0)[2]);
    }

    @Test
    public void badMarksAreRefused() throws Exception {
        // A 33-character mark is refused by the order check with code 5 and the length message;
        // each attempt is given about two seconds so results arrive in call order.
        RechargeManager.getInstance().startRecharge(game, new Order(30, "m_0123456789012345678901234567890"), listener);
        idle(100);
        RechargeManager.getInstance().startRecharge(game, new Order(30, "bad mark"), listener);
        idle(100);
        RechargeManager.getInstance().startRecharge(game, new Order(30, ""), listener);
        idle(100);

        assertEquals(3, results.size());
        assertEquals(5, results.get(0)[1]);
        assertEquals(ResourceUtils.getStringById(R.string.m4399_pay_error_mark_length_exceed), results.get(0)[2]);
        // A space is refused with the illegal-character message formatted with that character.
        assertEquals(ResourceUtils.formatStringById(R.string.m4399_pay_error_mark_contains_illegal_char, ' '),
                results.get(1)[2]);
        // The order check lets an empty mark through; the server's pre-check refuses it.
        assertEquals(400, results.get(2)[1]);
        for (Object[] result : results) {
            assertEquals(false, result[0]);
        }
        // No refused order may open the cashier.
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void noAvailableChannelEndsWithCode5() throws Exception {
        // 500 exceeds the only channel's maximum of 100, so no channel can take the order.
        RechargeManager.getInstance().startRecharge(game, new Order(500, "mark_3"), listener);
        // About three seconds for the config and channel requests to fail through to the listener.
        idle(150);

        assertEquals(1, results.size());
        assertEquals(false, results.get(0)[0]);
        assertEquals(5, results.get(0)[1]);
        assertEquals(ResourceUtils.getStringById(R.string.m4399_pay_error_no_available_channel), results.get(0)[2]);
    }
}
