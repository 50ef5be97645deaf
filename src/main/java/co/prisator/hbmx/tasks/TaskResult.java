/*
 * Callback that receives a task's value once for each registration made through TaskObservable.
 */
package co.prisator.hbmx.tasks;

public abstract class TaskResult<T> {
    public abstract void onResult(T result);
}
