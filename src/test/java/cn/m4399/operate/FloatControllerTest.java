/*
 * Robolectric tests for the float ball that PostInitTasks adds to a set-up activity. Views are
 * found among those the shadow window manager recorded. Touch events drive a drag to the right;
 * the tests then check docking at the edge, the position stored in PrefsStore as a fraction of the
 * area width, the close area and menu panel, and that the ball goes when the activity is
 * destroyed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import java.util.concurrent.TimeUnit;

import cn.m4399.operate.support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The pay-status float ball the start-up puts on the game's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatControllerTest {
    /**
     * Kept so a test can move the activity through pause, stop and destroy.
     */
    private ActivityController<Activity> controller;
    private Activity game;

    @Before
    public void setUp() {
        // Set up before each test so PostInitTasks runs with an initialized SDK and a configured
        // game key.
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()).setSdkName("OperateSDK"));
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder().setGameKey("g1").build());
        controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V window(Class<V> type) {
        // Returns the first recorded window view of the type, or null, so it serves both to find a
        // view and to assert that it is gone.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (type.isInstance(v)) {
                return (V) v;
            }
        }
        return null;
    }

    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event is built on its own with equal down and event times and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theBallAttachesDragsDocksToTheEdgeAndShowsItsMenu() {
        new PostInitTasks().run(game);
        DraggableFloatView ball = window(DraggableFloatView.class);
        assertNotNull(ball);
        assertTrue(ball.isShowing());
        // First start: docked at the left edge.
        assertEquals(0, ball.getViewX());
        assertNull(window(MenuPanel.class));

        int y = ball.getViewY();
        touch(ball, MotionEvent.ACTION_DOWN, 10, y + 10);
        // Eleven moves, from x 30 to 230 in steps of 20, all at the same height.
        for (int x = 30; x <= 230; x += 20) {
            touch(ball, MotionEvent.ACTION_MOVE, x, y + 10);
        }
        assertTrue(ball.getViewX() > 150);
        // Dragging shows the close area.
        assertNotNull(window(MenuPanel.class));

        touch(ball, MotionEvent.ACTION_UP, 230, y + 10);
        // Lets main-looper tasks due within a second run, so the slide to the edge is finished
        // before the position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Released past the middle, it slides to the right edge and the place is kept.
        assertEquals(ball.getAreaWidth() - ball.getViewSize(), ball.getViewX());
        // Stored as viewX divided by area width, e.g. a ball at 900 in a 1000-wide area keeps 0.9.
        assertEquals((float) ball.getViewX() / ball.getAreaWidth(),
                PrefsStore.of(DraggableFloatView.class.getName()).getFloat("pctX", -1), 0.001);

        // A tap while the close area shows puts the ball away and keeps the place tapped.
        touch(ball, MotionEvent.ACTION_DOWN, 300, y + 10);
        touch(ball, MotionEvent.ACTION_UP, 300, y + 10);
        assertFalse(ball.isShowing());
        assertNull(window(MenuPanel.class));
        // The tap at x 300 is stored the same way, as 300 divided by the area width.
        assertEquals(300f / ball.getAreaWidth(),
                PrefsStore.of(DraggableFloatView.class.getName()).getFloat("pctX", -1), 0.001);
    }

    @Test
    public void theBallGoesWithTheGamesActivity() {
        new PostInitTasks().run(game);
        DraggableFloatView ball = window(DraggableFloatView.class);

        // Tearing the activity down must hide the ball without any other call.
        controller.pause().stop().destroy();
        assertFalse(ball.isShowing());
    }
}
