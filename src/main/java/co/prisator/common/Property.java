/*
 * Wraps one value behind a lock and pushes changes into _observable with onNext, so subscribers
 * get the initial value and each later distinct value. set emits only on a real change by equals,
 * while notifyObservers re-emits the current value unconditionally. The combine overloads pass
 * this property's observable and the others' to Observable.combineLatest with a function that
 * packs one value from each into a tuple object.
 */
package co.prisator.common;

import rx.Observable;
import rx.functions.Func2;
import rx.functions.Func3;
import rx.functions.Func4;
import rx.functions.Func5;
import rx.subjects.BehaviorSubject;

import org.a.Quad;
import org.a.Tuple5;
import org.a.Triple;

public class Property<T> {
    private final Object _valueLock = new Object();
    private final BehaviorSubject<T> _observable;

    /**
     * Public, so a direct write skips both the lock and the emission.
     */
    public T _value;

    public Property(T initialValue) {
        _value = initialValue;
        _observable = BehaviorSubject.create();
        // The initial value is emitted at construction, even when it is null.
        _observable.onNext(initialValue);
    }

    public T get() {
        synchronized (_valueLock) {
            return _value;
        }
    }

    public void set(T value) {
        boolean change;

        synchronized (_valueLock) {
            // Null-safe comparison: null to null and "a" to an equal "a" count as no change; null
            // to "a" or "a" to null count as a change.
            change = !((_value == null && value == null) ||
                (_value != null && value != null && _value.equals(value)));

            if (change) {
                _value = value;
            }
        }

        // Emitting outside the lock means observer callbacks never run while _valueLock is held;
        // the value sent is the argument, not a re-read field.
        if (change) {
            _observable.onNext(value);
        }
    }

    public Observable<T> getObservable() {
        return _observable;
    }

    public <T2> Observable<org.a.Pair<T, T2>> combine(Property<T2> other) {
        return Observable.combineLatest(_observable, other.getObservable(), new Func2<T, T2, org.a.Pair<T, T2>>() {
            @Override
            public org.a.Pair<T, T2> call(T t, T2 t2) {
                return new org.a.Pair<T, T2>(t, t2);
            }
        });
    }

    public <T2, T3> Observable<Triple<T, T2, T3>> combine(Property<T2> second, Property<T3> third) {
        return Observable.combineLatest(_observable, second.getObservable(), third.getObservable(),
            new Func3<T, T2, T3, Triple<T, T2, T3>>() {
                @Override
                public Triple<T, T2, T3> call(T t, T2 t2, T3 t3) {
                    return new Triple<T, T2, T3>(t, t2, t3);
                }
            });
    }

    public <T2, T3, T4> Observable<Quad<T, T2, T3, T4>> combine(Property<T2> second, Property<T3> third, Property<T4> fourth) {
        return Observable.combineLatest(_observable, second.getObservable(), third.getObservable(), fourth.getObservable(),
            new Func4<T, T2, T3, T4, Quad<T, T2, T3, T4>>() {
                @Override
                public Quad<T, T2, T3, T4> call(T t, T2 t2, T3 t3, T4 t4) {
                    return new Quad<T, T2, T3, T4>(t, t2, t3, t4);
                }
            });
    }

    public <T2, T3, T4, T5> Observable<Tuple5<T, T2, T3, T4, T5>> combine(Property<T2> second, Property<T3> third, Property<T4> fourth, Property<T5> fifth) {
        return Observable.combineLatest(_observable, second.getObservable(), third.getObservable(), fourth.getObservable(), fifth.getObservable(),
            new Func5<T, T2, T3, T4, T5, Tuple5<T, T2, T3, T4, T5>>() {
                @Override
                public Tuple5<T, T2, T3, T4, T5> call(T t, T2 t2, T3 t3, T4 t4, T5 t5) {
                    return new Tuple5<T, T2, T3, T4, T5>(t, t2, t3, t4, t5);
                }
            });
    }

    /**
     * Reads the value under the lock, then emits it even if unchanged, for values changed
     * internally without going through set.
     */
    public void notifyObservers() {
        T value;

        synchronized (_valueLock) {
            value = _value;
        }

        _observable.onNext(value);
    }
}
