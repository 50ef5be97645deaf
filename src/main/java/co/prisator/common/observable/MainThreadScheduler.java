/*
 * Runs actions on the Android main thread: createWorker hands out an InnerMainThreadScheduler, and
 * each worker posts its actions to the one static main-looper handler. Each worker tracks its
 * pending actions in its own compositeSubscription, which its unsubscribe forwards to.
 */
package co.prisator.common.observable;

import android.os.Handler;
import android.os.Looper;

import co.prisator.common.utils.ActivityUtils;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread through its {@link Handler}.
 */
public class MainThreadScheduler extends Scheduler {

    /**
     * Shared by every worker; because it is built on the main looper, posted actions always run on
     * the main thread.
     */
    static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Scheduler.Worker createWorker() {
        return new InnerMainThreadScheduler();
    }

    static class InnerMainThreadScheduler extends Scheduler.Worker {

        private final CompositeSubscription compositeSubscription = new CompositeSubscription();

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
        public Subscription schedule(final Action0 action, long delayTime, final TimeUnit unit) {
            if (compositeSubscription.isUnsubscribed()) {
                return new Subscription() {
                    @Override
                    public void unsubscribe() {
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return true;
                    }
                };
            }
            Subscription subscription;
            // Zero-delay work requested from the main thread runs inline, before schedule returns,
            // and the returned Subscription has nothing to cancel. Everything else is posted, including
            // zero-delay work from another thread.
            if (ActivityUtils.isMainThread() && delayTime == 0) {
                action.call();
                subscription = new Subscription() {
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
                // compositeSubscription both ways by addParent and add.
                final ScheduledAction scheduledAction = new ScheduledAction(action);
                subscription = scheduledAction;
                scheduledAction.addParent(compositeSubscription);
                compositeSubscription.add(subscription);

                // removal's action takes scheduledAction back off handler's queue.
                Subscription removal = Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        handler.removeCallbacks(scheduledAction);
                    }
                });
                scheduledAction.add(removal);
                // unit.toMillis turns, for example, 2 SECONDS into a 2000 ms post delay.
                handler.postDelayed(scheduledAction, unit.toMillis(delayTime));
            }
            return subscription;
        }

        @Override
        public Subscription schedule(final Action0 action) {
            // Zero delay, so a call from the main thread runs the action inline.
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }
    }
}
