/*
 * Sets the personalized state in GlobalSetting when that class is present.
 */
package com.elvatix.adunion.personalize.impl;

import com.elvatix.adunion.personalize.api.PersonalizeApi;
import com.elvatix.library.util.ClassUtils;
import com.elvatix.library.util.LogUtils;
import com.qq.e.comm.managers.setting.GlobalSetting;

public class QqPersonalizeApi implements PersonalizeApi {

    @Override
    public void setPersonalized(boolean isPersonalized) {
        if (ClassUtils.isClassMissing("com.qq.e.comm.managers.setting.GlobalSetting")) {
            LogUtils.debug(String.format("can not find the class: %s", "com.qq.e.comm.managers.setting.GlobalSetting"));
            return;
        }
        // Inverted mapping: personalized true gives 0 and false gives 1, the reverse of the values
        // the ByteDance wrapper sends.
        int type = !isPersonalized ? 1 : 0;
        GlobalSetting.setPersonalizedState(type);
    }
}
