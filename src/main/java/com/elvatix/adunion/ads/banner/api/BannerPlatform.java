/*
 * Contract for one platform's banner. load fetches a banner for an activity and position and
 * reports through the listener, and destroy releases it.
 */
package com.elvatix.adunion.ads.banner.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuBannerAdListener;

public interface BannerPlatform {
    void load(Activity activity, AdPosition position, OnAuBannerAdListener listener);

    void destroy();
}
