/*
 * One-shot result holder for a Task. complete() pushes a single value into a ReplaySubject.
 * Callers then either block for that value off the main thread or register a TaskResult, run on
 * the main thread or on a background worker. Because the subject replays, callbacks registered
 * after completion still fire.
 */
package co.prisator.hbmx.tasks;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.Observer;
import rx.observables.BlockingObservable;
import rx.subjects.ReplaySubject;

import java.util.NoSuchElementException;

import org.slf4j.LoggerFactory;

public class TaskObservable<T> {
    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(TaskObservable.class);
    /**
     * Created at class load and bound to the main looper, which must exist by then.
     */
    static final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private ReplaySubject<T> _observable = ReplaySubject.create();

    public TaskObservable() {
    }

    public T get() {
        // Refused because blocking here would stall the main thread until a worker finishes.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new AssertionError("get() must not be called on the main thread.");
        }
        return uncheckedGet();
    }

    public T uncheckedGet() {
        T value;
        try {
            // single() waits until the subject completes, then yields its one item, which may be
            // null.
            BlockingObservable blocking = _observable.toBlocking();
            value = (T) blocking.single();
        } catch (NoSuchElementException e) {
            // this is a special case where we are using the observable to return null values.
            // the await method has finished, but there was no value parameter passed to the observable
            value = null;
        }
        return value;
    }
    public void await(){
        get();
    }


    public TaskObservable<T> completeOnMain(TaskResult<T> result) {
        return subscribeComplete(result, false);
    }

    public TaskObservable<T> completeInBackground(TaskResult<T> result) {
        return subscribeComplete(result, true);
    }

    /**
     * If the subject has already completed, subscribe replays at once on this thread. Otherwise
     * onCompleted runs on whichever thread calls complete.
     */
    private TaskObservable<T> subscribeComplete(final TaskResult<T> result, final boolean background) {
        Observable observable = _observable;
        DbObserver onCompleted = new DbObserver() {
            T _value;

            @Override
            public void onCompleted() {
                if (background) {
                    Task<Object> completeOnBackgroundTask = new Task<Object>(TaskObservable.class.getSimpleName()) {
                        @Override
                        public Object access() {
                            result.onResult(_value);
                            return null;
                        }
                    };
                    // On the priority thread, the callback goes to the task pool through
                    // submitOnNewThread. On a pool thread, submit() runs it inline, and on any
                    // other thread submit() dispatches it to the pool.
                    if(TaskManager.getInstance().isRunningOnPriorityQueue()){
                        completeOnBackgroundTask.submitOnNewThread();
                    }else {
                        completeOnBackgroundTask.submit();
                    }
                } else {
                    _uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.onResult(_value);
                        }
                    });
                }
            }

            // Only complete() feeds the subject, and it never signals an error.
            @Override
            public void onError(Throwable e) { }

            @Override
            public void onNext(Object value) {
                _value = (T)value;
            }
        };
        observable.subscribe(onCompleted);
        return this;
    }

    /**
     * Called by Task. onNext has to come before onCompleted so that single() and the observers
     * both see the value.
     */
    void complete(T value) {
        _observable.onNext(value);
        _observable.onCompleted();
    }

    abstract class DbObserver<T> implements Observer<T> {
        @Override
        public abstract void onCompleted();
        @Override
        abstract public void onError(Throwable e);
        @Override
        abstract public void onNext(T value);
    }
}
