package g.d;

import rx.observables.BlockingObservable;

/**
 * RxJava 1 BlockingObservable under the name the code uses: field a is the source, a(observable)
 * blocks until observable terminates and returns its last value (null if none), rethrowing its
 * error, as the real private blockForSingle does.
 */
public final class a_2<T> {
    public final g.a_2<? extends T> a;

    public a_2(g.a_2<? extends T> source) {
        a = source;
    }

    public T a(rx.Observable<? extends T> observable) {
        return BlockingObservable.<T>from(observable).lastOrDefault(null);
    }
}
