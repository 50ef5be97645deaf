package g.c.b;

import g.i.d_2;
import g.j;

/**
 * RxJava 1's internal ScheduledAction, as the code uses it: a Runnable that runs its action once
 * and then unsubscribes; field a holds what unsubscribing cancels, a(parent) removes it from
 * parent when it is unsubscribed. Written by hand: the real class keeps these in a private list and
 * removes itself (not this adapter) from the parent.
 */
public final class b_2 implements Runnable, j {
    private final g.b.a_2 _action;
    public final g.i.b_2 a = new g.i.b_2();

    public b_2(g.b.a_2 action) {
        _action = action;
    }

    @Override
    public void run() {
        try {
            _action.call();
        } finally {
            unsubscribe();
        }
    }

    public void a(final g.i.b_2 parent) {
        a.a(d_2.a(new g.b.a_2() {
            @Override
            public void call() {
                parent.b(b_2.this);
            }
        }));
    }

    @Override
    public void unsubscribe() {
        a.unsubscribe();
    }

    @Override
    public boolean isUnsubscribed() {
        return a.isUnsubscribed();
    }
}
