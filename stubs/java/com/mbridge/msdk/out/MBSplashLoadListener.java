package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here).
 */
public interface MBSplashLoadListener {
    void isSupportZoomOut(MBridgeIds ids, boolean support);

    void onLoadSuccessed(MBridgeIds ids, int requestType);

    void onLoadFailed(MBridgeIds ids, String message, int requestType);
}
