/*
 * Drives MobvistaInterstitialAdapter directly through load and show, with no position lookup. The
 * SDK is started with an empty config, and the position is built by hand with platform "3", the
 * platform the banner config gives to mb- slots.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.interstitial.adapter.MobvistaInterstitialAdapter;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdapterTest {

    @Test
    public void mintegralInterstitialLoadsShowsAndCloses() throws Exception {
        Activity activity = AdUnionTestSupport.start("{}");
        final List<String> events = new ArrayList<>();
        MobvistaInterstitialAdapter adapter = new MobvistaInterstitialAdapter();

        adapter.loadAd(activity, new AdPosition("3", "mb-i1", "pl", 0), new OnAuInterstitialAdListener() {
            @Override
            public void onInterstitialLoaded() {
                events.add("loaded");
            }

            @Override
            public void onInterstitialLoadFailed(String message) {
                events.add(message);
            }

            @Override
            public void onInterstitialClicked() {
                events.add("clicked");
            }

            @Override
            public void onInterstitialClosed() {
                events.add("closed");
            }
        });
        // The first answer delivers the load, so show then runs on a loaded ad. The second answer
        // delivers its close.
        AdUnionTestSupport.answer();
        adapter.show();
        AdUnionTestSupport.answer();

        // No click happens in this flow, so only loaded and closed are expected.
        assertEquals(Arrays.asList("loaded", "closed"), events);
    }
}
