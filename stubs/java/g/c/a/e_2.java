package g.c.a;

import rx.Subscriber;
import rx.internal.operators.OperatorObserveOn;

/**
 * RxJava 1's OperatorObserveOn (the operator of observeOn(scheduler)) under the name the code
 * uses; hands on to the real operator.
 */
public class e_2<T> implements rx.Observable.Operator<T, T> {
    private final OperatorObserveOn<T> _operator;

    public e_2(rx.Scheduler scheduler) {
        _operator = new OperatorObserveOn<T>(scheduler, false);
    }

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> child) {
        return _operator.call(child);
    }
}
