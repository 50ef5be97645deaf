/*
 * A Task whose access() runs on the single priority-queue thread at a fixed priority instead of on
 * the task pool. A larger number runs earlier, so HIGH_PRIORITY beats DEFAULT_PRIORITY, and tasks
 * at equal priority run in submission order.
 */
package co.prisator.hbmx.tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PriorityQueueTask<T> extends Task<T> {
    private static final Logger Log = LoggerFactory.getLogger(PriorityQueueTask.class);

    public static final int LOW_PRIORITY = -1;
    public static final int DEFAULT_PRIORITY = 0;
    public static final int HIGH_PRIORITY = 1;

    private final int _priority;

    public PriorityQueueTask(int priority) {
        _priority = priority;
    }
    public PriorityQueueTask(String name, int priority) {
        super(name);
        _priority = priority;
    }

    /**
     * Only the priority thread counts as intended here. A submit made from a task pool thread
     * therefore still goes to the queue instead of running inline.
     */
    @Override
    protected boolean isRunningOnIntendedThread() {
        return TaskManager.getInstance().isRunningOnPriorityQueue();
    }

    @Override
    protected void runOnIntendedThread(final Runnable poolWork) {
        TaskManager.getInstance().runOnPriorityQueue(poolWork, _name, _priority);
    }

    @Override
    public abstract T access();
}
