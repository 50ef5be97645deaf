/*
 * Runs actions on the Android main thread: createWorker hands out an InnerMainThreadScheduler, and
 * each worker posts its actions to the one static main-looper handler. Each worker tracks its
 * pending actions in its own compositeSubscription, which its unsubscribe forwards to.
 */
package co.prisator.common.observable;

import android.os.Handler;
import android.os.Looper;

import co.prisator.common.utils.ActivityUtils;

import g.g_2;
import g.i.b_2;
import g.i.d_2;
import g.j;

import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread through its {@link Handler}.
 */
public class MainThreadScheduler extends g_2 {

    /**
     * Shared by every worker; because it is built on the main looper, posted actions always run on
     * the main thread.
     */
    static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public g_2.a_2 createWorker() {
        return new InnerMainThreadScheduler();
    }

    static class InnerMainThreadScheduler extends g_2.a_2 {

        private final b_2 compositeSubscription = new b_2();

        private InnerMainThreadScheduler() {
        }

        @Override
        public void unsubscribe() {
            compositeSubscription.unsubscribe();
        }

        @Override
        public boolean isUnsubscribed() {
            return compositeSubscription.isUnsubscribed();
        }

        @Override
        public j schedule(final g.b.a_2 action, long delayTime, final TimeUnit unit) {
            if (compositeSubscription.isUnsubscribed()) {
                return new j() {
                    @Override
                    public void unsubscribe() {
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return true;
                    }
                };
            }
            j subscription;
            // Zero-delay work requested from the main thread runs inline, before schedule returns,
            // and the returned j has nothing to cancel. Everything else is posted, including
            // zero-delay work from another thread.
            if (ActivityUtils.isMainThread() && delayTime == 0) {
                action.call();
                subscription = new j() {
                    @Override
                    public void unsubscribe() {
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                };
            } else {

                // scheduledAction is the Runnable posted to handler, linked with
                // compositeSubscription both ways by the two a calls.
                final g.c.b.b_2 scheduledAction = new g.c.b.b_2(action);
                subscription = scheduledAction;
                scheduledAction.a(compositeSubscription);
                compositeSubscription.a(subscription);

                // removal's action takes scheduledAction back off handler's queue.
                j removal = d_2.a(new g.b.a_2() {
                    @Override
                    public void call() {
                        handler.removeCallbacks(scheduledAction);
                    }
                });
                scheduledAction.a.a(removal);
                // unit.toMillis turns, for example, 2 SECONDS into a 2000 ms post delay.
                handler.postDelayed(scheduledAction, unit.toMillis(delayTime));
            }
            return subscription;
        }

        @Override
        public j schedule(final g.b.a_2 action) {
            // Zero delay, so a call from the main thread runs the action inline.
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }
    }
}
