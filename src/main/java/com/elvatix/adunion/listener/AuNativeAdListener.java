/*
 * Callbacks for a native ad: a loaded view or an error message, then exposure, click and close.
 */
package com.elvatix.adunion.listener;

import android.view.View;

public interface AuNativeAdListener {
    /**
     * @param adView 渲染好的原生广告, 由游戏添加到界面上
     */
    void onNativeAdLoaded(View adView);

    void onNativeAdError(String message);

    void onNativeAdExposure();

    void onNativeAdClicked();

    void onNativeAdClosed();
}
