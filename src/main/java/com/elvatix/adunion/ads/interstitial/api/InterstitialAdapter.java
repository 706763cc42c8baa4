/*
 * Contract for one platform's interstitial. loadAd fetches the ad for a position and reports
 * through the listener, show displays the loaded ad, and destroy releases it.
 */
package com.elvatix.adunion.ads.interstitial.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuInterstitialAdListener;

public interface InterstitialAdapter {
    void loadAd(Activity context, AdPosition position, OnAuInterstitialAdListener listener);

    void show();

    void destroy();
}
