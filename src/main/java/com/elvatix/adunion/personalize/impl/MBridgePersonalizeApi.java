/*
 * Forwards the flag to the MBridge SDK as a do-not-track status, and skips the call when
 * MBridgeSDK is not on the classpath.
 */
package com.elvatix.adunion.personalize.impl;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.elvatix.adunion.personalize.api.PersonalizeApi;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

public class MBridgePersonalizeApi implements PersonalizeApi {

    @Override
    public void setPersonalized(boolean isPersonalized) {
        if (ClassUtils.isClassMissing("com.mbridge.msdk.MBridgeSDK")) {
            LogUtils.debug(String.format("can not find the class: %s", "com.mbridge.msdk.MBridgeSDK"));
            return;
        }
        MBridgeSDK mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK();
        // Inverted: a personalized value of true sets do-not-track to false, and false sets it to
        // true.
        mBridgeSDK.setDoNotTrackStatus(!isPersonalized);
    }
}
