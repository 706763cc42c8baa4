/*
 * Checks that the native ad manager passes over an entry it has no adapter for (x-n1) and loads
 * through the next entry of position n1. Position n1 is configured under key '4'.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.model.NativeAdSize;
import com.elvatix.adunion.nativead.NativeAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdManagerTest {

    @Test
    public void passesOverANetworkItHasNoAdapterFor() throws Exception {
        Activity activity = AdUnionTestSupport.start("{'4': {'n1': ["
                + "{'platformName': '2', 'positionId': 'x-n1'}, {'platformName': '3', 'positionId': 'mb-n1'}]}}");
        final List<String> events = new ArrayList<>();

        // The loaded view is identified by its content description. The expected result is mb-n1
        // with no error message recorded for x-n1.
        NativeAdManager.getInstance().loadAd(activity, "n1", new NativeAdSize(-1, -2), new AuNativeAdListener() {
            @Override
            public void onNativeAdLoaded(View adView) {
                events.add("loaded " + adView.getContentDescription());
            }

            @Override
            public void onNativeAdError(String message) {
                events.add(message);
            }

            // Exposure, click and close are left empty, so events reflects only load success or
            // error.
            @Override
            public void onNativeAdExposure() {
            }

            @Override
            public void onNativeAdClicked() {
            }

            @Override
            public void onNativeAdClosed() {
            }
        });
        AdUnionTestSupport.answer();

        assertEquals(Arrays.asList("loaded mb-n1"), events);
    }
}
