package com.mbridge.msdk;

import stubs.ads.AdStubs;

/**
 * Stand-in for the Mintegral ad SDK (an ad service, not rebuilt here): the SDK; keeps its settings in AdStubs.SETTINGS.
 */
public class MBridgeSDK {

    public void setDoNotTrackStatus(boolean doNotTrack) {
        AdStubs.SETTINGS.put("mbridge.doNotTrack", doNotTrack);
    }
}
