/*
 * Contract for a platform splash adapter: show loads an ad into the container and reports outcomes
 * through the listener, which SplashLoader uses to fall back on failure.
 */
package com.elvatix.adunion.strategy.splash.api;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.OnAuSplashAdListener;

public interface SplashAdapter {
    void show(Activity activity, ViewGroup container, AdPosition adElement, OnAuSplashAdListener listener);
}
