/*
 * Base class for per-kind upload schedulers. Each owns a ScheduledThreadPoolExecutor with a fixed
 * number of core threads named after its label. Tasks reach it through the package-private queue
 * method, which TransferTask subclasses call. That method schedules a one-shot run after the given
 * delay.
 */
package co.prisator.common.tasks;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransferTaskManager {
    private static final Logger Log = LoggerFactory.getLogger(TransferTaskManager.class);

    protected final ScheduledThreadPoolExecutor _queue;

    protected TransferTaskManager(String label, int numberOfThreads) {
        _queue = new ScheduledThreadPoolExecutor(numberOfThreads, new TransferTaskManager.NamedThreadFactory(label));
    }

    ScheduledFuture<?> queue(TransferTask task, long delayMillis) {
        return _queue.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String _label;

        public NamedThreadFactory(String label) {
            _label = label;
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            // Threads are named label - 1, label - 2 and so on, for example "User Icon Upload -
            // 1".
            return new Thread(_label + " - " + mCount.getAndIncrement()) {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable throwable) {
                        // Exceptions from scheduled tasks are captured in their ScheduledFuture by
                        // the executor, so they do not reach this catch.
                        throw new RuntimeException(throwable);
                    }
                }
            };
        }
    }
}
