/*
 * One platform entry of an ad position, built from one element of a config array.
 */
package com.elvatix.adunion.core.model;

/**
 * 广告位在某个平台上的配置
 */
public class AdPosition {
    /**
     * 平台id: "1" 广点通, "3" Mintegral, "5" 穿山甲
     */
    public String platformName;
    /**
     * 平台的广告位id(代码位/unit id)
     */
    public String positionId;
    /**
     * Mintegral placement id
     */
    public String placementId;
    /**
     * 两次请求的最短间隔, 单位秒
     */
    public long coolingTime;

    public AdPosition(String platformName, String positionId, String placementId, long coolingTime) {
        this.platformName = platformName;
        this.positionId = positionId;
        this.placementId = placementId;
        this.coolingTime = coolingTime;
    }

    /**
     * Joins all three ids, so positions that differ in any of them get separate cached instances
     * in AdFactory. Example: "5", "" and "123" give "5__123".
     */
    public String getUnionKey() {
        return platformName + "_" + placementId + "_" + positionId;
    }

    @Override
    public String toString() {
        return "AdPosition{platformName=" + platformName + ", positionId=" + positionId
                + ", placementId=" + placementId + ", coolingTime=" + coolingTime + "}";
    }
}
