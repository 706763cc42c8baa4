/*
 * Checks that a TimeMachine ticking every second hands growing elapsed seconds to its listener,
 * and that the listener may stop the machine and remove itself from inside onTick.
 */
package cn.m4399.operate.provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {

    @Test
    public void tasksSeeElapsedSecondsUntilTheyStopTheMachine() {
        final TimeMachine machine = new TimeMachine(1);
        final List<Long> seen = new ArrayList<>();
        machine.addTickListener(new TimeMachine.AbsoluteConditionTask(3) {
            @Override
            public void onTick(boolean stopped, long ticks, long elapsed, long interval) {
                seen.add(elapsed);
                if (elapsed >= threshold) {
                    machine.stop();
                    machine.removeTickListener(this);
                }
            }
        });
        machine.start();

        // Ten seconds of looper time would allow ten ticks, but the listener stops at elapsed 3
        // (its threshold), which leaves [1, 2, 3].
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("[1, 2, 3]", seen.toString());
    }
}
