/*
 * Singleton that turns an AdPosition into a platform-specific RewardVideoAd. A static table maps
 * platform ids to implementation class names. createAd looks up position.platformName in that
 * table and hands the class name, the position's union key and the expected interface to the
 * inherited instantiate. Any exception is logged and yields null, and RewardVideoLoader treats
 * null as a platform whose SDK is missing.
 */
package com.elvatix.adunion.rewardvideo;

import com.elvatix.adunion.rewardvideo.api.RewardVideoAd;
import com.elvatix.adunion.rewardvideo.impl.MBridgeRewardVideoAd;
import com.elvatix.adunion.rewardvideo.impl.QqRewardVideoAd;
import com.elvatix.adunion.rewardvideo.impl.RewardVideoAdapter;
import com.elvatix.adunion.strategy.AdFactory;
import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.library.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p> 激励视频广告工厂类用来创建广告.
 *
 */
public class RewardVideoAdFactory extends AdFactory<RewardVideoAd> {
    private static final String logTag = "";
    /**
     * Keys are matched against AdPosition.platformName in createAd.
     */
    private static Map<String, String> adClassNames = new HashMap<>();

    // keyed by ad platform id
    static {
        adClassNames.put("3", MBridgeRewardVideoAd.class.getName());
        adClassNames.put("1", QqRewardVideoAd.class.getName());
        adClassNames.put("5", RewardVideoAdapter.class.getName());
    }

    private RewardVideoAdFactory() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes concurrent first calls share it.
     */
    private static class InstanceHolder {
        public final static RewardVideoAdFactory INSTANCE = new RewardVideoAdFactory();
    }

    public static RewardVideoAdFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public RewardVideoAd createAd(AdPosition position) {
        RewardVideoAd rewardVideoAd = null;
        try {
            // An unknown platform gives a null className; any exception from the lookup or from
            // instantiate ends in the null return below.
            String className = adClassNames.get(position.platformName);
            rewardVideoAd = instantiate(position.getUnionKey(), className, RewardVideoAd.class);
            LogUtils.debug(logTag, "reward video ad instantiate success");
        } catch (Exception e) {
            LogUtils.error(logTag, "reward video ad instantiate failed," + e.getMessage());
        }
        return rewardVideoAd;
    }

}
