/*
 * Contract each platform wrapper implements to receive the personalized-ads flag.
 */
package com.elvatix.adunion.personalize.api;

public interface PersonalizeApi {
    /**
     * 设置平台个性化投放
     */
    void setPersonalized(boolean isPersonalized);
}
