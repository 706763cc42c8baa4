/*
 * Drives GameActivity through its full lifecycle, then pumps the main looper until the SDK either
 * answers the game or starts an activity of its own. If it started one, that intent is replayed as
 * an OperateActivity, and the texts of its first fragment are printed.
 */
package example;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.component.OperateActivity;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the server stand-in and prints what the SDK
 * reported to it, and the SDK screen it shows, if any.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // The server starts before the activity is built and stops in finally, so a failing run
        // still shuts it down.
        StubServer.start();
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            Intent page = null;
            // Stops at the first of three events: 300 rounds pass (about three seconds of sleep),
            // an activity is started, or the status text no longer starts with "starting", which
            // means a listener callback ran.
            for (int i = 0; i < 300 && page == null && game.status.getText().toString().startsWith("starting"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
                page = shadowOf(game).getNextStartedActivity();
            }
            System.out.println("[example] game screen: " + game.status.getText());
            if (page != null) {
                OperateActivity sdkPage = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
                Fragment shown = sdkPage.getSupportFragmentManager().getFragments().get(0);
                System.out.println("[example] SDK screen: " + shown.getClass().getSimpleName()
                        + " " + texts(shown.getView()));
            }
        } finally {
            StubServer.stop();
        }
    }

    /**
     * Walks the view tree depth first and joins the text of every shown TextView in brackets. A
     * hidden TextView gives "", so a group holding a shown "A" and a hidden "B" gives "[A]".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
