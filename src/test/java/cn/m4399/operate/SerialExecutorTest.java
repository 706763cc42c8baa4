/*
 * Checks that the shared serial executor runs tasks one at a time, in the order they were
 * submitted. It also checks that it starts again after its queue has drained, and that a task that
 * throws does not stop the tasks queued after it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {

    @Test
    public void runsTasksInOrderAndAgainAfterTheQueueEmpties() throws Exception {
        final List<Integer> ran = new CopyOnWriteArrayList<>();
        // Two rounds of five tasks each. The second round only starts after the first has
        // finished, so it tests whether the executor restarts once it has gone idle.
        for (int round = 0; round < 2; round++) {
            final CountDownLatch done = new CountDownLatch(5);
            for (int i = 0; i < 5; i++) {
                // Round 0 gives numbers 0 to 4 and round 1 gives 5 to 9, so any change in order or
                // any missed task shows in the final list.
                final int n = round * 5 + i;
                SerialExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        ran.add(n);
                        done.countDown();
                    }
                });
            }
            // The await result is ignored. If a task does not run, the list comparison below
            // fails.
            done.await(5, TimeUnit.SECONDS);
            // The short pause gives the executor time to find its queue empty before the next
            // round is queued.
            Thread.sleep(50);
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", ran.toString());

        // A task that throws does not stop the ones after it.
        final CountDownLatch after = new CountDownLatch(1);
        SerialExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("task failed");
            }
        });
        SerialExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                after.countDown();
            }
        });
        assertTrue(after.await(5, TimeUnit.SECONDS));
    }
}
