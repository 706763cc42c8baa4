/*
 * Checks that one switch reaches all three networks, read back from AdStubs.SETTINGS. No SDK start
 * is needed for it.
 */
package com.elvatix.adunion;

import static org.junit.Assert.assertEquals;

import com.elvatix.adunion.personalize.PersonalizeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ads.AdStubs;

@RunWith(RobolectricTestRunner.class)
public class PersonalizeManagerTest {

    @Test
    public void switchReachesEachNetwork() {
        PersonalizeManager.setPersonalizedAds(false);

        // The gdt value runs opposite to the switch: false gives 1 and true gives 0.
        assertEquals(1, AdStubs.SETTINGS.get("gdt.personalizedState"));
        assertEquals(true, AdStubs.SETTINGS.get("mbridge.doNotTrack"));
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]", AdStubs.SETTINGS.get("pangle.data"));

        PersonalizeManager.setPersonalizedAds(true);

        assertEquals(0, AdStubs.SETTINGS.get("gdt.personalizedState"));
        assertEquals(false, AdStubs.SETTINGS.get("mbridge.doNotTrack"));
        assertEquals("[{\"name\":\"personal_ads_type\",\"value\":\"1\"}]", AdStubs.SETTINGS.get("pangle.data"));
    }
}
