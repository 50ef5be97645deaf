package g.c.a;

import rx.Subscriber;
import rx.internal.operators.OperatorSingle;

/**
 * RxJava 1's OperatorSingle (the operator of single()) under the name the code uses; hands on to
 * the real operator.
 */
public class l<T> implements rx.Observable.Operator<T, T> {
    private final OperatorSingle<T> _operator = OperatorSingle.instance();

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> child) {
        return _operator.call(child);
    }
}
