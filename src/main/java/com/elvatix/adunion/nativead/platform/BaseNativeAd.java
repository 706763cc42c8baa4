/*
 * Shared loadAd for platform adapters. It stores the activity, position and size in fields, points
 * the dispatcher at the caller's listener and position, then hands off to the subclass's
 * loadPlatformAd unless the position is cooling down.
 */
package com.elvatix.adunion.nativead.platform;

import android.app.Activity;

import com.elvatix.adunion.nativead.api.NativeAdController;
import com.elvatix.adunion.core.base.AdBase;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.model.NativeAdSize;

public abstract class BaseNativeAd extends AdBase implements NativeAdController {

    protected Activity activity;
    protected NativeAdSize adSize;
    protected NativeAdEventDispatcher dispatcher;
    protected AdPosition position;


    /**
     * Reporting is switched on here, so this dispatcher reports exposure and click events from
     * adapters.
     */
    public BaseNativeAd() {
        dispatcher = new NativeAdEventDispatcher(true);
    }

    @Override
    public void loadAd(Activity activity, AdPosition position, NativeAdSize adSize, AuNativeAdListener listener) {
        this.activity = activity;
        this.position = position;
        this.adSize = adSize;
        dispatcher.setListener(listener);
        dispatcher.setPosition(position);
        if (isCoolingDown(position.coolingTime)) {
            // During cooldown the error goes straight to the listener on the calling thread,
            // bypassing the dispatcher's main-thread posting.
            listener.onNativeAdError(AdErrorMessages.tooFrequentMessage(position.coolingTime));
            return;
        }
        loadPlatformAd();
    }

    protected abstract void loadPlatformAd();
}
