/*
 * Shared show step for the splash adapters. It points the reporting proxy at the caller's listener
 * and position, saves the activity, container and position for the subclass, and then either
 * refuses with a too-frequent failure while isCoolingDown(coolingTime) holds or calls doShow.
 */
package com.elvatix.adunion.strategy.splash.impl;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.base.AdBase;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuSplashAdListener;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.adunion.strategy.splash.SplashListenerProxy;
import com.elvatix.adunion.strategy.splash.api.SplashAdapter;

public abstract class BaseSplashAdapter extends AdBase implements SplashAdapter{
    /**
     * Reporting is on, so exposure and click reports for every platform are sent from here.
     */
    protected SplashListenerProxy listenerProxy = new SplashListenerProxy(true);
    protected Activity activity;
    protected ViewGroup container;
    protected AdPosition adPosition;

    @Override
    public void show(Activity activity, ViewGroup container, AdPosition adPosition, OnAuSplashAdListener listener) {
        listenerProxy.setListener(listener);
        // The position must be set before doShow, since the proxy's exposure and click reports
        // read it.
        listenerProxy.setPosition(adPosition);
        this.adPosition = adPosition;
        this.activity = activity;
        this.container = container;

        if (isCoolingDown(adPosition.coolingTime)) {
            // This failure goes straight to the listener, not through the proxy, so it is not
            // logged. SplashLoader still counts it as a failed attempt and moves to the next
            // platform.
            listener.onSplashLoadFailed(AdErrorMessages.tooFrequentMessage(adPosition.coolingTime));
        } else {
            doShow();
        }
    }

    protected abstract void doShow();
}
