/*
 * Base for work whose access() result is delivered through a TaskObservable. submit() runs it
 * inline when already on a worker thread and otherwise hands it to TaskManager. Subclasses pick
 * the target thread by overriding the two protected hooks.
 */
package co.prisator.hbmx.tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task<T> {
    private static final Logger Log = LoggerFactory.getLogger(Task.class);
    protected final String _name;
    public Task() {
        // A null name leaves the worker thread's name untouched while the task runs.
        _name = null;
    }
    public Task(String name) {
        _name = name;
    }
    /**
     * On a worker thread the returned observable is already complete, and an exception thrown by
     * access() reaches the caller directly.
     */
    public TaskObservable<T> submit() {
        final TaskObservable<T> observable = new TaskObservable();
        if (isRunningOnIntendedThread()) {
            observable.complete(access());
        } else {
            runOnIntendedThread(new Runnable() {
                @Override
                public void run() {
                    T v = access();
                    observable.complete(v);
                }
            });
        }
        return observable;
    }

    /**
     * Always dispatches, even from a worker thread, so the calling thread never runs access()
     * itself.
     */
    public TaskObservable<T> submitOnNewThread() {
        final TaskObservable<T> observable = new TaskObservable();
        runOnIntendedThread(new Runnable() {
            @Override
            public void run() {
                T v = access();
                observable.complete(v);
            }
        });
        return observable;
    }

    protected boolean isRunningOnIntendedThread() {
        TaskManager tm = TaskManager.getInstance();
        return tm.isRunningOnTaskPool() || tm.isRunningOnPriorityQueue();
    }

    protected void runOnIntendedThread(final Runnable poolWork) {
        TaskManager.getInstance().runOnTaskPool(poolWork, _name);
    }

    public abstract T access();
}
