package g;

/**
 * The Subscriber that RxJava 1's Observable.subscribe(Observer) makes, under the name the code
 * uses: hands every event to the observer. The first argument is the observable it is subscribed
 * to.
 */
public class d_2<T> extends rx.Subscriber<T> implements j {
    private final rx.Observer<? super T> _observer;

    public d_2(a_2<T> observable, e_2<? super T> observer) {
        _observer = observer;
    }

    @Override
    public void onCompleted() {
        _observer.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        _observer.onError(e);
    }

    @Override
    public void onNext(T t) {
        _observer.onNext(t);
    }
}
