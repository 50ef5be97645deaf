/*
 * Base class for icon upload jobs: subclasses choose which manager schedules them and supply the
 * work, and run logs any failure before rethrowing it wrapped in a RuntimeException.
 */
package co.prisator.common.tasks;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransferTask implements Runnable {
    private static final Logger Log = LoggerFactory.getLogger(TransferTask.class);

    @Override
    public void run() {
        try {
            runTask();
        } catch (Throwable throwable) {
            Log.error("Failed to run task synchronously", throwable);
            throw new RuntimeException(throwable);
        }
    }

    public ScheduledFuture queue() {
        return queue(0);
    }

    public abstract ScheduledFuture queue(long delayMillis);

    protected abstract void runTask();
}
