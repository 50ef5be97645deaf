package g;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action0;

/**
 * RxJava 1 Scheduler under the name the code uses (rx.Scheduler); its workers take the code's
 * Action0 name (g.b.a_2) and return its Subscription name (g.j).
 */
public abstract class g_2 extends rx.Scheduler {

    @Override
    public abstract a_2 createWorker();

    /**
     * rx.Scheduler.Worker under the name the code uses.
     */
    public abstract static class a_2 extends rx.Scheduler.Worker implements j {

        public abstract j schedule(g.b.a_2 action);

        public abstract j schedule(g.b.a_2 action, long delayTime, TimeUnit unit);

        @Override
        public final Subscription schedule(Action0 action) {
            return schedule(asAction(action));
        }

        @Override
        public final Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            return schedule(asAction(action), delayTime, unit);
        }

        private static g.b.a_2 asAction(Action0 action) {
            return action instanceof g.b.a_2 ? (g.b.a_2) action : action::call;
        }
    }
}
