/*
 * Runs numbered one-shot or repeating callbacks on one background thread, keeping each pending
 * future in a map keyed by id so the id can be cancelled later. Every map access holds the
 * instance lock. Scheduling an id that is still pending replaces its old timer. Once cancelAll has
 * shut the thread down, schedule and cancelAll do nothing.
 */
package com.iab.omid.library.inmobi.jsexecutor.jsengine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerScheduler {

    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    private final Map<Integer, ScheduledFuture<?>> pendingTimers = new HashMap<>();

    /**
     * One-shot timers remove their own entry before the callback runs, so a later cancel of that
     * id does nothing; an entry that a newer schedule of the id stored stays. Repeating entries
     * stay until cancel or cancelAll.
     */
    private void runTimerTask(boolean repeat, int id, ScheduledFuture[] self, Runnable sdkCallback) {
        if (!repeat) {
            synchronized (this) {
                if (pendingTimers.get(id) == self[0]) pendingTimers.remove(id);
            }
        }
        sdkCallback.run();
    }

    synchronized void cancelAll() {
        if (scheduler.isShutdown()) return;
        for (ScheduledFuture<?> future : pendingTimers.values()) {
            future.cancel(true);
        }
        pendingTimers.clear();
        scheduler.shutdown();
    }

    synchronized void cancel(int id) {
        Future<?> future = pendingTimers.remove(id);
        if (future != null) {
            future.cancel(true);
        }
    }

    synchronized void schedule(int id, long delayMs, boolean repeat, Runnable sdkCallback) {
        if (scheduler.isShutdown()) return;
        cancel(id); // cancel any existing timer with same id
        ScheduledFuture[] self = new ScheduledFuture[1];
        Runnable task = () -> runTimerTask(repeat, id, self, sdkCallback);
        // A repeating timer waits delayMs before its first run and delayMs after each run ends.
        ScheduledFuture future = repeat
                ? scheduler.scheduleWithFixedDelay(task, delayMs, delayMs, TimeUnit.MILLISECONDS)
                : scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        self[0] = future;
        pendingTimers.put(id, future);
    }
}
