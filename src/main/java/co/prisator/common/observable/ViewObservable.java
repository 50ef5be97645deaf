/*
 * Ties observable subscriptions to whether a view is attached to its window. bind records an
 * observable and its onNext in _bindings under a fresh handle, and subscribes at once only if the
 * view is already attached. Attaching subscribes every recorded binding; detaching unsubscribes
 * them all but keeps _bindings, so a re-attached view resumes them. _subscriptions, keyed by the
 * same handles, therefore has entries only while the view is attached.
 */
package co.prisator.common.observable;

import android.view.View;

import co.prisator.common.Property;
import co.prisator.common.utils.ActivityUtils;

import rx.functions.Action1;
import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.internal.operators.OperatorObserveOn;
import rx.internal.operators.OperatorOnBackpressureBuffer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewObservable implements View.OnAttachStateChangeListener, Action1<Throwable> {
    private static final Logger Log = LoggerFactory.getLogger(ViewObservable.class);
    public static final Scheduler MAIN_THREAD_SCHEDULER = new MainThreadScheduler();

    /**
     * Passed as a long to OperatorOnBackpressureBuffer in subscribe, so every subscription uses 10.
     */
    private static int BACKPRESSURE_BUFFER_CAPACITY = 10;

    private final View _view;
    /**
     * Maps each handle to an (observable, onNext) pair; the pair's a holds the observable and b
     * the onNext, as they are read back in onViewAttachedToWindow.
     */
    private final Map<Object, org.a.Pair<Observable, Action1>> _bindings = new HashMap<Object, Pair<Observable, Action1>>();
    private final Map<Object, Subscription> _subscriptions = new HashMap<Object, Subscription>();
    /**
     * Set only after an attach has subscribed all bindings; an attach in edit mode leaves it
     * false.
     */
    private boolean _viewAttachedToWindow;

    public ViewObservable(View view) {
        _view = view;
        _view.addOnAttachStateChangeListener(this);
    }

    /**
     * Bind an observable to an {@code OnNext}
     */
    public <T> Object bind(Observable<T> observable, Action1<T> onNext) {
        // This must be called on the main thread
        ActivityUtils.isMainThread();

        // A fresh Object is the handle, so each bind call gets its own key, compared by identity,
        // even for the same observable.
        Object handle = new Object();
        _bindings.put(handle, new org.a.Pair<Observable, Action1>(observable, onNext));

        // If the view has already been attached to the window, bind immediately
        if (_viewAttachedToWindow) {
            subscribe(handle, observable, onNext);
        }

        return handle;
    }

    public <T> Object bind(Property<T> property, Action1<T> onNext) {
        return bind(property.getObservable(), onNext);
    }

    public void unbind(Object handle) {
        // This must be called on the main thread
        ActivityUtils.isMainThread();

        // An unknown or already unbound handle finds nothing in either map, so the call does
        // nothing.
        Subscription subscription = _subscriptions.remove(handle);
        if (subscription != null) {
            subscription.unsubscribe();
        }

        _bindings.remove(handle);
    }

    public void unbindAll() {
        // The keys are copied because unbind removes entries from _bindings, which would break
        // iteration over its live key set.
        Set<Object> keys = new HashSet<Object>(_bindings.keySet());
        for (Object o : keys) {
            unbind(o);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (v.isInEditMode()) {
            // No observers in edit mode
            return;
        }

        // This must be called on the main thread
        ActivityUtils.isMainThread();

        // Bind all previously registered observables
        for (Map.Entry<Object, org.a.Pair<Observable, Action1>> binding : _bindings.entrySet()) {
            org.a.Pair<Observable, Action1> bindings = binding.getValue();
            @SuppressWarnings("unchecked") Observable observable = (Observable) bindings.first;
            @SuppressWarnings("unchecked") Action1 onNext = (Action1) bindings.second;
            subscribe(binding.getKey(), observable, onNext);
        }

        _viewAttachedToWindow = true;
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // This must be called on the main thread
        ActivityUtils.isMainThread();

        // Unsubscribe everything
        for (Subscription sub : _subscriptions.values()) {
            sub.unsubscribe();
        }
        // Only subscriptions are dropped; _bindings stays intact for the next attach.
        _subscriptions.clear();

        _viewAttachedToWindow = false;
    }

    private <T> void subscribe(Object handle, Observable<T> observable, Action1<T> onNext) {
        // observable is chained through OperatorOnBackpressureBuffer, built from
        // BACKPRESSURE_BUFFER_CAPACITY, and then through OperatorObserveOn, built from MAIN_THREAD_SCHEDULER.
        Observable buffered = observable
                .lift(new OperatorOnBackpressureBuffer((long) BACKPRESSURE_BUFFER_CAPACITY))
                .lift(new OperatorObserveOn(MAIN_THREAD_SCHEDULER, false));
        // A null onNext throws here, before anything is put in _subscriptions.
        if (onNext == null) {
            throw new IllegalArgumentException("onNext can not be null");
        }
        // this, whose call logs a Throwable, is passed with onNext. The result of subscribe is stored
        // under handle so that unbind and detach can unsubscribe it.
        _subscriptions.put(handle, buffered.subscribe(onNext, this));

    }

    @Override
    public void call(Throwable throwable) {
        Log.error("Error handling observable", throwable);
    }
}
