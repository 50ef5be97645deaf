/*
 * Timer that runs a Runnable once after a delay or repeatedly at a fixed interval on one static
 * queue that every instance shares. schedule records the settings, and reset can replay them. A
 * cancel followed by reset keeps nothing alive, because the queued wrapper then finds no runnable
 * to run.
 */
package co.prisator.hbmx;

import java.util.concurrent.Future;

public class PlatformTimer implements TimerIntf {

    private static final SerialTaskQueue _timerQueue = new SerialTaskQueue("Timer Queue");
    private Future<?> _future;
    Runnable _runnable;
    private long _intervalMs;
    private boolean _fireInitial;
    boolean _recurring;

    public void schedule( Runnable runnable, long intervalMs) {
        // The long interval is narrowed to int.
        schedule( runnable, (int)intervalMs, false, false );
    }

    public void scheduleRecurring( Runnable runnable, long intervalMs, boolean fireInitial ) {
        schedule( runnable, (int)intervalMs, fireInitial, true );
    }

    void schedule(
            Runnable runnable, int intervalMs, boolean fireInitial, boolean recurring
    ) {
        _runnable = runnable;
        _intervalMs = intervalMs;
        _recurring = recurring;
        _fireInitial = fireInitial;
        startTimer();
    }

    @Override
    public void cancel() {
        if (_future != null) {
            // Passing false lets a callback that is already running finish. Clearing _runnable
            // under the lock waits for it and makes any later firing run nothing.
            _future.cancel(false);
            _future = null;
            synchronized( this ) {
                _runnable = null;
            }
        }
    }

    @Override
    public void reset() {
        if ( _future != null ) {
            _future.cancel(false);
        }
        // Restarts with the stored interval and flags, so a recurring timer begins its period
        // again.
        startTimer();
    }

    private void startTimer() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized( PlatformTimer.this ) {
                    if ( _runnable != null ) {
                        _runnable.run();
                    }
                }
            }
        };

        if (_recurring) {
            // For example, fireInitial with 500 ms fires at 0, 500, 1000; without it, the first
            // firing is at 500.
            long initialDelay = (_fireInitial ? 0 : _intervalMs);
            _future = _timerQueue.submitRecurring(task, initialDelay, _intervalMs);
        } else {
            _future = _timerQueue.submitAfter(task, _intervalMs);
        }
    }
}
