package g;

import rx.functions.Action1;

/**
 * The Subscriber that RxJava 1's Observable.subscribe(onNext, onError) makes, under the name the
 * code uses: hands values to onNext and errors to onError; completion does nothing. The first
 * argument is the observable it is subscribed to.
 */
public class c_2<T> extends rx.Subscriber<T> implements j {
    private final Action1<Throwable> _onError;
    private final Action1<? super T> _onNext;

    public c_2(a_2<T> observable, Action1<Throwable> onError, Action1<? super T> onNext) {
        _onError = onError;
        _onNext = onNext;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        _onError.call(e);
    }

    @Override
    public void onNext(T t) {
        _onNext.call(t);
    }
}
