/*
 * Process-wide scheduler built on two executors: one thread that runs jobs strictly by priority,
 * and an uncapped cached pool for all other work. Each job is wrapped so that its name is appended
 * to the worker's name while it runs. A failure is rethrown carrying the stack of the thread that
 * submitted it. The thread factories set thread-local flags, which Task and TaskObservable read to
 * choose between running inline and dispatching.
 */
package co.prisator.hbmx.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {
    static final Logger Log = LoggerFactory.getLogger(TaskManager.class);
    private static final String WAIT_ON_PRIORITY_QUEUE_NAME = "Wait on priority queue";
    /**
     * Created lazily by the synchronized getInstance and never replaced.
     */
    private static TaskManager _instance;
    /**
     * Raw thread sources that the wrapping factories below delegate to. ThreadPoolExecutor asks
     * for a thread only when a submit needs a new worker.
     */
    private final ThreadFactory _priorityQueueThreadFactory = Executors.defaultThreadFactory();
    private final ThreadFactory _taskPoolThreadFactory = Executors.defaultThreadFactory();
    private final ExecutorService _priorityQueue =
            new PrioritySingleThreadExecutor(new PriorityQueueThreadFactory());
    private final ExecutorService _taskPool =
            new PooledTaskExecutor(new TaskPoolThreadFactory());

    /**
     * False on every thread except those built by PriorityQueueThreadFactory. Because the flag is
     * thread-local, each thread answers only for itself; _onTaskPool follows the same scheme for
     * pool threads.
     */
    final ThreadLocal<Boolean> _onPriorityQueue = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    final ThreadLocal<Boolean> _onTaskPool = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private TaskManager() {
    }

    public boolean isRunningOnPriorityQueue() {
        return _onPriorityQueue.get();
    }

    public boolean isRunningOnTaskPool() {
        return _onTaskPool.get();
    }

    /**
     * Queues a marker at the given priority and blocks until it runs; tasks of equal or higher
     * priority queued earlier have run by then. Called from the priority thread itself, this
     * deadlocks. On interrupt it returns early with a warning and the interrupt flag set again.
     */
    public void waitForPendingOnPriorityQueue(int queuePriority) {
        final CountDownLatch latch = new CountDownLatch(1);
        getInstance().runOnPriorityQueue(
                new Runnable() {
                    @Override
                    public void run() {
                        latch.countDown();
                    }
                },
                WAIT_ON_PRIORITY_QUEUE_NAME,
                queuePriority
        );
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.warn("Interrupted during waitForPendingOnPriorityQueue", e);
            Thread.currentThread().interrupt();
        }
    }

    void runOnPriorityQueue(final Runnable task, final String name, int queuePriority) {
        // Captured on the calling thread at submit time, so a failure can be rethrown with the
        // submitter's stack instead of the worker's.
        final Throwable backtraceContext = new Throwable();
        _priorityQueue.submit(new PriorityRunnable(queuePriority) {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                String originalName = thread.getName() ;
                // Appends the name. For example, Priority queue - pool-1-thread-1 becomes Priority
                // queue - pool-1-thread-1 Wait on priority queue, while a null name leaves it as
                // it is.
                if (name != null) {
                    thread.setName(originalName + " " + name);
                }
                try {
                    task.run();
                } catch (Throwable e) {
                    Log.error("Error on priority queue", e);
                    RuntimeException e2 = new RuntimeException(e);
                    StackTraceElement[] outerStack = backtraceContext.getStackTrace();
                    e2.setStackTrace(outerStack);
                    throw e2;
                } finally {
                    // Restored because the same worker thread runs later jobs.
                    thread.setName(originalName);
                }
            }
        });
    }

    void runOnTaskPool(final Runnable task, final String name) {
        final Throwable backtraceContext = new Throwable();
        _taskPool.submit(new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                String originalName = thread.getName() ;
                if (name != null) {
                    thread.setName(originalName + " " + name);
                }
                try {
                    task.run();
                } catch (Throwable e) {
                    Log.error("Error on task pool", e);
                    RuntimeException e2 = new RuntimeException(e);
                    StackTraceElement[] outerStack = backtraceContext.getStackTrace();
                    e2.setStackTrace(outerStack);
                    throw e2;
                } finally {
                    thread.setName(originalName);
                }
            }
        });
    }

    public synchronized static TaskManager getInstance() {
        if (_instance == null) {
            _instance = new TaskManager();
        }
        return _instance;
    }

    /**
     * Carries the priority so newTaskFor can read it from the plain Runnable that submit receives.
     */
    abstract static class PriorityRunnable implements Runnable {
        private final int _priority;
        public PriorityRunnable(int priority) {
            _priority = priority;
        }
        public int getPriority() {
            return _priority;
        }
        @Override
        public abstract void run();
    }

    /**
     * An inner class rather than a static one, because it reads the outer instance's factory and
     * ThreadLocal fields.
     */
    final class TaskPoolThreadFactory implements ThreadFactory {
        private TaskPoolThreadFactory() {
        }

        @Override
        public final Thread newThread(final Runnable task) {
            Thread thread = _taskPoolThreadFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    // Set once, before the executor's worker loop starts, so every job that thread
                    // later runs sees true.
                    _onTaskPool.set(true);
                    task.run();
                }
            });
            // A default name such as pool-2-thread-1 becomes Task pool - pool-2-thread-1.
            thread.setName("Task pool - " + thread.getName());
            return thread;
        }
    }

    final class PriorityQueueThreadFactory implements ThreadFactory {
        private PriorityQueueThreadFactory() {
        }

        @Override
        public final Thread newThread(final Runnable r) {
            Thread t = _priorityQueueThreadFactory.newThread(new Runnable() {
                @Override
                public void run() {
                    _onPriorityQueue.set(true);
                    r.run();
                }
            });
            t.setName("Priority queue - " + t.getName());
            return t;
        }
    }

    /**
     * Runs only after a job has finished, so get() returns at once. A stored failure is re-raised
     * on the worker thread, a cancellation is logged at debug level, and an interrupt has its flag
     * restored.
     */
    private static void checkFutureForException(Future<?> future) {
        try {
            future.get();
        } catch (ExecutionException e) {
            // The cast holds for the jobs built in this class, because both wrappers turn any
            // Throwable into a RuntimeException before the Future stores it.
            throw (RuntimeException) e.getCause();
        } catch (CancellationException e) {
            Log.debug("task CancellationException");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class PrioritySingleThreadExecutor extends ThreadPoolExecutor {
        public PrioritySingleThreadExecutor(ThreadFactory threadFactory) {
            // One core and one maximum thread over an unbounded PriorityBlockingQueue. Jobs run
            // one at a time, and waiting jobs are ordered by PriorityFutureTask.compareTo, which
            // is why queued elements must be Comparable.
            super(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue(), threadFactory);
        }

        /**
         * submit(Runnable) creates its Future here. The cast requires every job given to this
         * executor to be a PriorityRunnable, which runOnPriorityQueue supplies.
         */
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            PriorityRunnable priorityRunnable = (PriorityRunnable) runnable;
            return new PriorityFutureTask<T>(priorityRunnable, value, priorityRunnable.getPriority());
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable thrown) {
            super.afterExecute(runnable, thrown);
            // A FutureTask catches the job's exception itself, so thrown is null here and the
            // Future has to be inspected instead.
            if (null == thrown && runnable instanceof Future) {
                TaskManager.checkFutureForException((Future<?>) runnable);
            }
        }
    }

    private static class PooledTaskExecutor extends ThreadPoolExecutor {
        public PooledTaskExecutor(ThreadFactory threadFactory) {
            // Zero core threads, no thread cap, a SynchronousQueue and a 60-second keep-alive.
            // Each job goes to an idle worker or a newly made one, nothing waits in a queue, and
            // idle workers exit after a minute.
            super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable thrown) {
            super.afterExecute(runnable, thrown);
            if (null == thrown && runnable instanceof Future) {
                TaskManager.checkFutureForException((Future<?>) runnable);
            }
        }
    }

    private static final class PriorityFutureTask<T> extends FutureTask<T> implements Comparable<PriorityFutureTask<T>> {
        /**
         * Shared by all instances. getAndIncrement gives each task a unique, rising submission
         * number that breaks priority ties.
         */
        private static final AtomicLong _globalIndex = new AtomicLong(0);
        private int _priority;
        private long _index;

        public PriorityFutureTask(Runnable runnable, T result, int priority) {
            super(runnable, result);
            _priority = priority;
            _index = _globalIndex.getAndIncrement();
        }

        public final long getIndex() {
            return _index;
        }

        public final int getPriority() {
            return _priority;
        }

        @Override
        public final int compareTo(PriorityFutureTask<T> other) {
            int priorityResult = other.getPriority() - _priority;
            return priorityResult == 0 ? (int) (_index - other.getIndex()) : priorityResult;
        }
    }
}
