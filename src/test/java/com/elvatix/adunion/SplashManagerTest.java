/*
 * Checks that a splash load skips an entry the union has no splash for and shows the next entry's
 * ad inside the caller's container. Position sp1 is configured under key '2'. The outcome is
 * judged by both the recorded callbacks and the view placed in the container.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.strategy.splash.SplashManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashManagerTest {

    @Test
    public void pangleSplashShowsInContainer() throws Exception {
        // A network the union has no splash for is passed over.
        Activity activity = AdUnionTestSupport.start("{'2': {'sp1': ["
                + "{'platformName': '2', 'positionId': 'x-sp1'}, {'platformName': '5', 'positionId': 'tt-sp1'}]}}");
        // The container handed to loadSplashAd is where the ad view is expected, as its first
        // child.
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final List<String> events = new ArrayList<>();

        SplashManager.getInstance().loadSplashAd(activity, container, "sp1", new OnAuSplashAdListener() {
            @Override
            public void onSplashExposure() {
                events.add("exposure");
            }

            @Override
            public void onSplashDismissed() {
                events.add("dismissed");
            }

            @Override
            public void onSplashLoadFailed(String message) {
                events.add(message);
            }

            @Override
            public void onSplashClicked() {
                events.add("clicked");
            }
        });
        // Callbacks are checked only after answer() has delivered the pending load.
        AdUnionTestSupport.answer();

        // Only exposure is expected. No failure is reported for the skipped x-sp1, and the splash
        // is not dismissed within the test.
        assertEquals(Arrays.asList("exposure"), events);
        // The first child's content description identifies tt-sp1 as the entry that served the
        // splash.
        assertEquals("tt-sp1", container.getChildAt(0).getContentDescription());
    }
}
