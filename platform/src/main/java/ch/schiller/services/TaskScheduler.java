/*
 * Provides one process-wide scheduled executor, created eagerly when the class loads. Its submit
 * and schedule methods wrap each task so that a failure is logged before it propagates.
 */
package ch.schiller.services;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's shared scheduler for background and timed work: a pool of daemon threads. A periodic task that
 * throws is logged and stops (as with any scheduled executor).
 */
public final class TaskScheduler {
    private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private final ScheduledThreadPoolExecutor executor;

    private TaskScheduler() {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, "TaskScheduler-" + count.incrementAndGet());
            // Daemon threads keep pending tasks from holding the JVM open at exit.
            thread.setDaemon(true);
            return thread;
        };
        // The pool keeps at least two threads, so on a single-core machine one long task cannot
        // stall all timed work.
        executor = new ScheduledThreadPoolExecutor(Math.max(2, Runtime.getRuntime().availableProcessors()), factory);
        // Cancelled timed tasks leave the queue at once instead of waiting there until their delay
        // runs out.
        executor.setRemoveOnCancelPolicy(true);
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(logging(task));
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(logging(task), initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        return executor.scheduleWithFixedDelay(logging(task), initialDelay, delay, unit);
    }

    private static Runnable logging(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("Scheduled task failed", e);
                // Rethrowing keeps the executor's behaviour: the Future reports the failure, and a
                // periodic task runs no more.
                throw e;
            }
        };
    }
}
