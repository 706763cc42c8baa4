package stubs.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared part of the stand-ins for the three ad networks' SDKs (Tencent GDT com.qq.e, Pangle
 * com.bytedance.sdk.openadsdk, Mintegral com.mbridge.msdk), which are ad services and are not rebuilt
 * here. A load answers from the slot id it is given: a plain view naming the slot, or "no ad" for a slot
 * in {@link #EMPTY_SLOTS}. Like a network, the stand-ins answer later on the main thread
 * ({@link #later}, which the carrier sign-in stand-ins use too).
 */
public final class AdStubs {
    /**
     * Slot (code/unit/position) ids that have no ad; tests add to it.
     */
    public static final Set<String> EMPTY_SLOTS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Settings the game gave the networks, by "network.setting".
     */
    public static final Map<String, Object> SETTINGS = new ConcurrentHashMap<>();

    public static final int NO_AD = 404;
    /**
     * How long a splash ad stays before it is dismissed.
     */
    public static final long SPLASH_MILLIS = 5000;

    private AdStubs() {
    }

    public static boolean hasAd(String slot) {
        return !EMPTY_SLOTS.contains(slot);
    }

    public static String noAd(String slot) {
        return "no ad for slot " + slot;
    }

    /**
     * The ad itself: a plain view naming its slot.
     */
    public static TextView adView(Context context, String slot) {
        TextView view = new TextView(context);
        view.setText("Ad " + slot);
        view.setContentDescription(slot);
        return view;
    }

    public static void later(Runnable answer) {
        later(answer, 0);
    }

    public static void later(Runnable answer, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMillis);
    }

    /**
     * Runs shown (later) the first time the view is on screen: an ad's exposure.
     */
    public static void onShown(View view, final Runnable shown) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                later(shown);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
