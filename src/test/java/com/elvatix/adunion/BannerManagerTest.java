/*
 * Exercises the banner manager's waterfall over each position's ordered list of network entries,
 * under Robolectric. setUp starts the union with one config of five positions under key '1'. Every
 * test loads and shows through the shared listener, which records each callback as a string in
 * events and keeps the last loaded view in shown. The loaded view's content description carries
 * the positionId of the entry that served it, so the event strings show which entry of the list
 * won.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elvatix.adunion.banner.BannerManager;
import com.elvatix.adunion.listener.OnAuBannerAdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ads.AdStubs;

@RunWith(RobolectricTestRunner.class)
public class BannerManagerTest {
    /**
     * JUnit builds a new instance for each test method, so events and shown start empty in every
     * test.
     */
    private final List<String> events = new ArrayList<>();
    private View shown;
    private final OnAuBannerAdListener listener = new OnAuBannerAdListener() {
        @Override
        public void onBannerLoaded(View bannerView) {
            // The view is kept so destroyReleasesTheMintegralBanner can inspect it after
            // destroyBanner.
            shown = bannerView;
            events.add("loaded " + bannerView.getContentDescription());
        }

        @Override
        public void onBannerFailed(String message) {
            events.add("failed " + message);
        }

        @Override
        public void onBannerClicked() {
            events.add("clicked");
        }

        @Override
        public void onBannerClosed() {
            events.add("closed");
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Within a position, entries are listed in the order they are tried. b2 also carries a
        // placementId, and b5 has a single entry.
        activity = AdUnionTestSupport.start("{'1': {"
                + "'b1': [{'platformName': '1', 'positionId': 'gdt-b1'}, {'platformName': '3', 'positionId': 'mb-b1'}],"
                + "'b2': [{'platformName': '5', 'positionId': 'tt-b2'}, {'platformName': '3', 'positionId': 'mb-b2', 'placementId': 'pl'}],"
                + "'b3': [{'platformName': '3', 'positionId': 'mb-b3'}, {'platformName': '1', 'positionId': 'gdt-b3'}],"
                + "'b4': [{'platformName': '2', 'positionId': 'x-b4'}, {'platformName': '3', 'positionId': 'mb-b4'}],"
                + "'b5': [{'platformName': '3', 'positionId': 'mb-b5'}]}}");
    }

    private void loadAndShow(String positionId) {
        BannerManager.getInstance().loadBanner(positionId, listener);
        BannerManager.getInstance().showBanner(activity, positionId);
        // Both calls are made before answer(), and events are asserted only after it.
        AdUnionTestSupport.answer();
    }

    @Test
    public void loadsThroughFirstNetworkOfPosition() {
        loadAndShow("b1");

        assertEquals(Arrays.asList("loaded gdt-b1"), events);
    }

    @Test
    public void triesNextNetworkWhenFirstFails() {
        // Adding tt-b2 to EMPTY_SLOTS makes the first entry of b2 return no ad. Only mb-b2 should
        // then report loaded, with no failure event for the entry that was passed over.
        AdStubs.EMPTY_SLOTS.add("tt-b2");

        loadAndShow("b2");
        // A network the union has no banner for is passed over too.
        loadAndShow("b4");

        assertEquals(Arrays.asList("loaded mb-b2", "loaded mb-b4"), events);
    }

    @Test
    public void destroyReleasesTheMintegralBanner() {
        loadAndShow("b5");
        BannerManager.getInstance().destroyBanner("b5");

        // After destroyBanner, the view given to onBannerLoaded has no children. A click on it
        // must not reach onBannerClicked, so events stays at the single load.
        assertEquals(0, ((ViewGroup) shown).getChildCount());
        shown.performClick();
        assertEquals(Arrays.asList("loaded mb-b5"), events);
    }

    @Test
    public void failsOnceWhenAllNetworksFail() {
        // Both entries of b3 are empty. The listener must get one onBannerFailed, carrying the
        // error of the last entry tried (gdt-b3), rather than one failure per network.
        AdStubs.EMPTY_SLOTS.addAll(Arrays.asList("mb-b3", "gdt-b3"));

        loadAndShow("b3");

        assertEquals(Arrays.asList("failed Banner ad load failed, error code = 404, message = no ad for slot gdt-b3"), events);
    }
}
