/*
 * Base task for find-or-create lookups: access runs the subclass's query first and returns any
 * non-null hit; only on a miss does it repeat the query and call create inside one high-priority
 * task, blocking on that result.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.PriorityQueueTask;
import co.prisator.hbmx.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class QueryOrCreateTask<T> extends Task<T> {

  private static final Logger Log = LoggerFactory.getLogger(QueryOrCreateTask.class);

  public abstract T query();

  public abstract T create();

  @Override
  public T access() {
    T found = query();
    if (found != null) {
      return found;
    }

    // Query again on the priority queue before creating, in case another task created it meanwhile
    return new PriorityQueueTask<T>(PriorityQueueTask.HIGH_PRIORITY) {
      @Override
      public T access() {
        T found = query();
        if (found != null) {
          return found;
        }

        return create();
      }
    }.submit().get();
  }
}
