/*
 * Covers the reward video manager's load and show cycle, its skipping of an entry with no adapter,
 * and the cooling time that refuses a repeated request. setUp configures three positions under key
 * '5'. Each test records callbacks into events through AdSdkTest.RewardVideoListener and uses
 * answer() to let pending loads and shows complete.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvatix.adunion.rewardvideo.RewardVideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoManagerTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = AdUnionTestSupport.start("{'5': {"
                + "'r1': [{'platformName': '5', 'positionId': 'tt-r1'}],"
                + "'r2': [{'platformName': '1', 'positionId': 'gdt-r2', 'coolingTime': 60}],"
                + "'r3': [{'platformName': '2', 'positionId': 'x-r3'}, {'platformName': '5', 'positionId': 'tt-r3'}]}}");
    }

    @Test
    public void loadsShowsAndReportsCompletion() {
        RewardVideoManager manager = RewardVideoManager.getInstance();
        manager.load(activity, "r1", new AdSdkTest.RewardVideoListener(events));
        // isReady is false straight after load and turns true only after answer(), so the load
        // finishes asynchronously.
        assertFalse(manager.isReady("r1"));
        AdUnionTestSupport.answer();
        assertTrue(manager.isReady("r1"));

        manager.show(activity, "r1");
        AdUnionTestSupport.answer();

        // closing loads the next video
        assertEquals(Arrays.asList("loaded", "show", "complete", "closed", "loaded"), events);
        // Closing started a fresh load that has already reported loaded, so r1 is ready again.
        assertTrue(manager.isReady("r1"));
    }

    @Test
    public void passesOverANetworkItHasNoAdapterFor() {
        RewardVideoManager.getInstance().load(activity, "r3", new AdSdkTest.RewardVideoListener(events));
        AdUnionTestSupport.answer();

        // Only one loaded event is expected: the passed-over x-r3 reports no failure.
        assertEquals(Arrays.asList("loaded"), events);
    }

    @Test
    public void refusesRequestsInsideCoolingTime() {
        RewardVideoManager manager = RewardVideoManager.getInstance();
        manager.load(activity, "r2", new AdSdkTest.RewardVideoListener(events));
        AdUnionTestSupport.answer();
        // r2 has coolingTime 60, and this second load follows the first at once. It is refused
        // with a message quoting those 60 seconds instead of producing a second loaded.
        manager.load(activity, "r2", new AdSdkTest.RewardVideoListener(events));
        AdUnionTestSupport.answer();

        assertEquals(Arrays.asList("loaded",
                "Ad requests are too frequent. Please wait 60 seconds before requesting"), events);
    }
}
