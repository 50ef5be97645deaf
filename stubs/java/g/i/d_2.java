package g.i;

import g.j;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * RxJava 1 Subscriptions under the name the code uses: a(action) = create(action).
 */
public final class d_2 {
    private d_2() {
    }

    public static j a(g.b.a_2 unsubscribe) {
        final Subscription subscription = Subscriptions.create(unsubscribe);
        return new j() {
            @Override
            public void unsubscribe() {
                subscription.unsubscribe();
            }

            @Override
            public boolean isUnsubscribed() {
                return subscription.isUnsubscribed();
            }
        };
    }
}
