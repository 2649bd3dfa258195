/*
 * Checks two ordering rules of a serial BublQueue. A sync call made from a task already running on
 * that queue runs at once, instead of waiting on itself. A sync call made from outside waits for
 * every earlier async task.
 */
package com.braneto.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BublQueueTest {

    @Test(timeout = 5000)
    public void syncFromItsOwnQueueRunsInline() throws Exception {
        BublQueue queue = BublQueue.createSerial();
        List<String> order = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        queue.async(() -> {
            order.add("outer");
            // If this sync waited behind the running task, the queue would deadlock, and the 5000
            // ms timeout turns that into a failure.
            queue.sync(() -> order.add("inner"));
            order.add("after");
            done.countDown();
        });
        done.await(4, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("outer", "inner", "after"), order);
    }

    @Test(timeout = 5000)
    public void syncWaitsForEarlierAsyncs() {
        BublQueue queue = BublQueue.createSerial();
        List<Integer> order = new ArrayList<>();
        queue.async(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            order.add(1);
        });
        queue.async(() -> order.add(2));
        // The first task sleeps 200 ms, so 2 and 3 could only come after 1 if the queue runs its
        // tasks one at a time.
        queue.sync(() -> order.add(3));
        assertEquals(Arrays.asList(1, 2, 3), order);
    }
}
