/*
 * Base class for AsyncTasks that run on this class's own executors instead of the platform
 * defaults. executeOnThreadPool sends a task to a pool with no core threads and no upper limit.
 * There, the SynchronousQueue hands each task straight to an idle thread or a new one, and idle
 * threads end after five seconds. SERIAL_EXECUTOR queues runnables and forwards them one at a time
 * to that pool, starting the next only when the previous one finishes.
 */
package app.share;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 3 + 1;
    /**
     * Numbers threads from 1 across the whole process, so pool threads can be told apart by name.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @SuppressWarnings("NullableProblems")
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MyAsyncTask #" + threadNumber.getAndIncrement());
        }
    };


    private static final BlockingQueue POOL_WORK_QUEUE = new LinkedBlockingQueue(512);

    private static class SerialExecutor implements Executor {
        final ArrayDeque tasks = new ArrayDeque();
        /**
         * Null when nothing is running; execute checks this to decide whether it must start the
         * queue itself.
         */
        Runnable activeRunnable;

        private SerialExecutor() {
        }

        protected synchronized void scheduleNext() {
            Runnable runnable = (Runnable)this.tasks.poll();
            this.activeRunnable = runnable;
            if (runnable != null) {
                THREAD_POOL_EXECUTOR.execute(runnable);
            }
        }

        @Override
        public synchronized void execute(final Runnable command) {
            // The wrapper calls scheduleNext in finally, so a task that throws still releases the
            // queue for the next one.
            this.tasks.offer(new Runnable() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
            // execute and scheduleNext both hold this executor's lock, so this null check cannot
            // interleave with a finishing task's hand-off.
            if (this.activeRunnable == null) {
                this.scheduleNext();
            }

        }
    }

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    public static final Executor THREAD_POOL_EXECUTOR;

    public ThreadPoolTask() {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnThreadPool(Params... params) {
        return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    static {
        // Because tasks never wait in a queue, each submit either reuses an idle thread or creates
        // a new one, and the number of threads running at once has no cap.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue(), THREAD_FACTORY);
    }
}
