/*
 * Checks how the banner and reward video managers fail in two cases: before the SDK has started,
 * and when the only position, s1, sits under config key '1'. Both managers write into the shared
 * failures list, the banner through onBannerFailed and the reward video through
 * RewardVideoListener, so assertions compare messages in call order.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.elvatix.adunion.banner.BannerManager;
import com.elvatix.adunion.listener.OnAuBannerAdListener;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;
import com.elvatix.adunion.rewardvideo.RewardVideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final List<String> failures = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // s1 is listed under '1', the key BannerManagerTest uses for banners, and no slot is
        // marked empty. The banner therefore loads, and only the reward video lookup fails.
        activity = AdUnionTestSupport.start("{'1': {'s1': [{'platformName': '1', 'positionId': 'gdt-s1'}]}}");
    }

    /**
     * Starts both loads, then runs the main looper so their replies arrive before this returns.
     * The banner is only loaded, never shown, and only its failures are recorded.
     */
    private void loadBannerAndRewardVideo(String positionId) {
        BannerManager.getInstance().loadBanner(positionId, new OnAuBannerAdListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
            }

            @Override
            public void onBannerFailed(String message) {
                failures.add(message);
            }

            @Override
            public void onBannerClicked() {
            }

            @Override
            public void onBannerClosed() {
            }
        });
        RewardVideoManager.getInstance().load(activity, positionId, new RewardVideoListener(failures));
        AdUnionTestSupport.answer();
    }

    @Test
    public void managersFailBeforeSdkStarts() throws Exception {
        // stop runs after setUp started the SDK, so both managers find no instance and fail with
        // the same message.
        AdUnionTestSupport.stop();

        loadBannerAndRewardVideo("s1");

        assertEquals(Arrays.asList("Mob4399 SDK need initialization first",
                "Mob4399 SDK need initialization first"), failures);
    }

    @Test
    public void positionsAreLookedUpByAdType() {
        loadBannerAndRewardVideo("s1");

        assertEquals(Arrays.asList("Can not load ad,please check the posId is correct"), failures);
    }

    /**
     * Records a reward video's callbacks as words; failures as their message.
     */
    static class RewardVideoListener implements OnAuRewardVideoAdListener {
        /**
         * The list belongs to the caller, so several listeners, as in RewardVideoManagerTest, can
         * write into one list in order.
         */
        final List<String> events;

        RewardVideoListener(List<String> events) {
            this.events = events;
        }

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
        public void onVideoAdClicked() {
            events.add("clicked");
        }

        @Override
        public void onVideoAdClosed() {
            events.add("closed");
        }

        @Override
        public void onVideoAdComplete() {
            events.add("complete");
        }
    }
}
