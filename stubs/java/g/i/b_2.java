package g.i;

import g.j;

import rx.subscriptions.CompositeSubscription;

/**
 * RxJava 1 CompositeSubscription under the name the code uses (a = add, b = remove); hands on to
 * the real one.
 */
public final class b_2 implements j {
    private final CompositeSubscription _subscriptions = new CompositeSubscription();

    public void a(j subscription) {
        _subscriptions.add(subscription);
    }

    public void b(j subscription) {
        _subscriptions.remove(subscription);
    }

    @Override
    public void unsubscribe() {
        _subscriptions.unsubscribe();
    }

    @Override
    public boolean isUnsubscribed() {
        return _subscriptions.isUnsubscribed();
    }
}
