/*
 * Sends the personalized-ads choice to TTAdSdk as a config update, but only when the SDK class is
 * on the classpath. The boolean becomes a numeric string, which is wrapped as a one-element JSON
 * array of name/value pairs and passed through TTAdConfig.Builder.data.
 */
package com.elvatix.adunion.personalize.impl;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.elvatix.adunion.personalize.api.PersonalizeApi;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ByteDancePersonalizeApi implements PersonalizeApi {

    @Override
    public void setPersonalized(boolean isPersonalized) {
        // Checked by name first, so nothing touches TTAdSdk when the class is absent.
        if (ClassUtils.isClassMissing("com.bytedance.sdk.openadsdk.TTAdSdk")) {
            LogUtils.debug(String.format("can not find the class: %s", "com.bytedance.sdk.openadsdk.TTAdSdk"));
            return;
        }
        // true maps to 1 and false maps to 0.
        applyPersonalType(isPersonalized ? 1 : 0);
    }

    private void applyPersonalType(int type) {
        String content = buildConfigJson(String.valueOf(type));
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder()
                .data(content)
                .build());
    }

    /**
     * For value "1" this returns a string like [{"name":"personal_ads_type","value":"1"}]; on an
     * exception it returns an empty string instead.
     */
    private String buildConfigJson(String value) {
        try {
            JSONObject object = new JSONObject();
            object.put("name", "personal_ads_type");
            object.put("value", value);
            JSONArray array = new JSONArray();
            array.put(object);
            return array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
