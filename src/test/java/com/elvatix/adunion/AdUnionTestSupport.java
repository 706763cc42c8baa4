/*
 * Shared helpers for the ad union tests: start resets AdStubs.EMPTY_SLOTS and initialises AdSdk on
 * a fresh activity, stop clears its instance, and answer delivers queued replies.
 */
package com.elvatix.adunion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvatix.adunion.core.AdSdk;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import stubs.ads.AdStubs;

/**
 * Starts the ad union with a position config; the network stand-ins answer on the main looper.
 */
final class AdUnionTestSupport {

    static Activity start(String config) throws Exception {
        AdStubs.EMPTY_SLOTS.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Single quotes become double quotes, so configs can be written inside Java strings
        // without escaping.
        AdSdk.init(activity, config.replace('\'', '"'));
        return activity;
    }

    static void stop() throws Exception {
        // Clears the static instance field by reflection, so AdSdk appears never to have been
        // initialised.
        Field instance = AdSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void answer() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
