/*
 * Checks that a full-screen video load passes over an entry the union cannot serve, then loads,
 * shows and completes through the next entry. It also checks that completion is reported to the
 * log once. The test drives the manager in two rounds of answer(): one for the load and one for
 * the show.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elvatix.adunion.fullscreen.FullScreenVideoManager;
import com.elvatix.adunion.listener.OnAuFullScreenVideoAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoManagerTest {

    @Test
    public void passesOverANetworkWithNoFullScreenVideoAndReportsCompletion() throws Exception {
        // Mintegral has no full-screen video here: the next network of the position is tried.
        Activity activity = AdUnionTestSupport.start("{'6': {'f1': ["
                + "{'platformName': '3', 'positionId': 'mb-f1'}, {'platformName': '1', 'positionId': 'gdt-f1'}]}}");
        // Each listener callback appends a plain string, so the assertion checks both which
        // callbacks ran and their order.
        final List<String> events = new ArrayList<>();

        FullScreenVideoManager.getInstance().loadAd(activity, "f1", 1, new OnAuFullScreenVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onVideoAdShow() {
                events.add("show");
            }

            @Override
            public void onVideoAdFailed(String message) {
                events.add(message);
            }

            @Override
            public void onAdVideoBarClick() {
                events.add("clicked");
            }

            @Override
            public void onVideoAdClosed() {
                events.add("closed");
            }

            @Override
            public void onVideoAdComplete(boolean skip) {
                events.add("complete " + skip);
            }
        });
        // The load must be delivered before showAd is called. The second answer() then plays the
        // show through to close.
        AdUnionTestSupport.answer();
        FullScreenVideoManager.getInstance().showAd(activity, "f1");
        AdUnionTestSupport.answer();

        // closing loads the next video
        assertEquals(Arrays.asList("loaded", "show", "complete false", "closed", "loaded"), events);
        // The log under tag au4399-report is scanned for completion reports of ad type 6. Exactly
        // one is expected, even though a show and a reload both ran.
        int completes = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("au4399-report")) {
            completes += item.msg.startsWith("complete, adType = 6") ? 1 : 0;
        }
        assertEquals(1, completes);
    }
}
