package com.braneto.android.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A serial queue on its own thread. async runs a callback after those queued before it; sync
 * waits for it, and runs it at once when called from the queue's own thread, so that a callback
 * may sync on its own queue.
 */
public class BublQueue extends ThreadPoolExecutor {

    public interface Callback {
        void invoke();
    }

    private volatile Thread thread;

    private BublQueue() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        setThreadFactory(runnable -> {
            Thread t = new Thread(runnable, "BublQueue");
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    public static BublQueue createSerial() {
        return new BublQueue();
    }

    public void async(final Callback callback) {
        execute(callback::invoke);
    }

    public void sync(final Callback callback) {
        if (Thread.currentThread() == thread) {
            callback.invoke();
            return;
        }
        Future<?> future = submit(callback::invoke);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
