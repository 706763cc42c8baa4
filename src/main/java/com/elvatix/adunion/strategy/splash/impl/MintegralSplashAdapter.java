/*
 * Shows a splash through MBSplashHandler. After checking the SDK class, it builds a handler from
 * the position's placement and position ids, sets the load timeout and a plain button as the logo
 * view, and registers the load and show listeners before calling loadAndShow on the container.
 * Load success is silent; exposure comes from onShowSuccessed. Load and show failures both become
 * onSplashLoadFailed, so SplashLoader treats them the same. Every event goes through the inherited
 * reporting proxy.
 */
package com.elvatix.adunion.strategy.splash.impl;

import android.widget.Button;

import com.mbridge.msdk.out.MBSplashHandler;
import com.mbridge.msdk.out.MBSplashLoadListener;
import com.mbridge.msdk.out.MBSplashShowListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.elvatix.adunion.message.AdErrorMessages;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

public class MintegralSplashAdapter extends BaseSplashAdapter {

    private static final String TAG = "";
    /**
     * Replaced with a new handler on every doShow call.
     */
    private MBSplashHandler splashHandler;

    @Override
    protected void doShow() {
        // The check must come before the handler is constructed, or an absent SDK class would fail
        // at runtime instead of reporting a failure.
        if (ClassUtils.isClassMissing("com.mbridge.msdk.out.MBSplashHandler")) {
            listenerProxy.onSplashLoadFailed(AdErrorMessages.loadFailedMessage("Splash" , AdErrorMessages.missingSdkClass("com.mbridge.msdk.out.MBSplashHandler")));
            return;
        }
        // Needs both placementId and positionId from the position; the activity and container were
        // stored by BaseSplashAdapter.show.
        splashHandler = new MBSplashHandler(activity, adPosition.placementId, adPosition.positionId);
        splashHandler.setLoadTimeOut(30);
        Button button = new Button(activity);
        button.setText("Mintegral");
        splashHandler.setLogoView(button, 100, 100);

        splashHandler.setSplashLoadListener(new MBSplashLoadListener() {

            @Override
            public void isSupportZoomOut(MBridgeIds mBridgeIds, boolean b) {

            }

            // Nothing is forwarded on load success, because loadAndShow goes on to show and
            // exposure is signalled by onShowSuccessed.
            @Override
            public void onLoadSuccessed(MBridgeIds mBridgeIds, int reasonCode) {
            }

            @Override
            public void onLoadFailed(MBridgeIds mBridgeIds, String reason, int i1) {
                // The SDK's reason text becomes the failure message that SplashLoader logs and,
                // after the last platform, passes to the app.
                String msg = AdErrorMessages.loadFailedMessage("Splash", reason);
                LogUtils.debug(new String[]{TAG, msg});
                listenerProxy.onSplashLoadFailed(msg);
            }

        });

        splashHandler.setSplashShowListener(new MBSplashShowListener() {
            @Override
            public void onShowSuccessed(MBridgeIds mBridgeIds) {
                listenerProxy.onSplashExposure();
            }

            @Override
            public void onShowFailed(MBridgeIds mBridgeIds, String s) {
                String msg = AdErrorMessages.loadFailedMessage("Splash", s);
                LogUtils.debug(new String[]{TAG, msg});
                listenerProxy.onSplashLoadFailed(msg);
            }

            @Override
            public void onAdClicked(MBridgeIds mBridgeIds) {
                listenerProxy.onSplashClicked();
            }

            @Override
            public void onDismiss(MBridgeIds mBridgeIds, int i) {
                // Any dismiss is forwarded as the same event, whatever the int argument holds.
                listenerProxy.onSplashDismissed();
            }

            @Override
            public void onAdTick(MBridgeIds mBridgeIds, long settlementTimer) {
                LogUtils.debug(TAG, "");
            }

            @Override
            public void onZoomOutPlayStart(MBridgeIds mBridgeIds) {
            }

            @Override
            public void onZoomOutPlayFinish(MBridgeIds mBridgeIds) {
            }
        });

        // Both listeners are registered before this call, so they are in place when loading
        // starts.
        splashHandler.loadAndShow(container);
    }
}
