/*
 * Contract the loader drives for each platform ad: load first with a listener, then show for the
 * same position, then release.
 */
package com.elvatix.adunion.rewardvideo.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuRewardVideoAdListener;

public interface RewardVideoAd {
    void load(Activity activity, AdPosition position, OnAuRewardVideoAdListener listener);

    void show(Activity activity, AdPosition position);

    void release();
}
