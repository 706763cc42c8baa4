/*
 * Splash callbacks: exposure, dismissal, click, or a load failure with its message.
 */
package com.elvatix.adunion.listener;

public interface OnAuSplashAdListener {
    void onSplashExposure();

    void onSplashDismissed();

    void onSplashLoadFailed(String message);

    void onSplashClicked();
}
