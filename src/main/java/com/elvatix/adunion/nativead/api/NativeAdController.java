/*
 * Contract each platform adapter implements: loadAd starts a load and reports through the given
 * listener, and destroy frees the platform's ad objects.
 */
package com.elvatix.adunion.nativead.api;

import android.app.Activity;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.listener.AuNativeAdListener;
import com.elvatix.adunion.model.NativeAdSize;

public interface NativeAdController {

    void loadAd(Activity activity, AdPosition position, final NativeAdSize adSize, AuNativeAdListener listener);

    void destroy();
}
