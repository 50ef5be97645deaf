/*
 * Runs submitted work one task at a time on a single background thread, either at once, after a
 * delay in milliseconds, or repeatedly at a fixed rate. Every submit path wraps the caller's work
 * in a Runnable that does four things: it renames the worker thread, sets the thread-local flag
 * that assertRunningOnQueue checks, runs the work, and catches any Throwable. A caught Throwable
 * is posted to the main thread through PlatformImpl and rethrown there inside a RuntimeException,
 * so the worker thread keeps serving later tasks. shutdown hands over to the executor's own
 * shutdown.
 */
package co.prisator.hbmx;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SerialTaskQueue implements SerialQueueIntf {
    /**
     * Base thread name given to the worker at the start of each task; RunnableIntf tasks get this
     * name plus "-" and the task's name.
     */
    final           String                              _name;
    private final   ScheduledExecutorService            _executor;
    /**
     * Per-thread flag that starts false; only the wrapper on the executor thread sets it to true,
     * so any other thread still reads false.
     */
    final           ThreadLocal<Boolean>                _onTaskPool;

    public SerialTaskQueue( String name ) {
        _name = name;
        // One thread serves every task, so tasks never overlap and each sees the effects of the
        // ones that ran before it.
        _executor = Executors.newSingleThreadScheduledExecutor();
        _onTaskPool = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return false;
            }
        };
    }

    /**
     * Throws AssertionError on any thread that has never run a task of this queue, because that
     * thread's flag is still at its initial false.
     */
    public void assertRunningOnQueue() {
        if( ! _onTaskPool.get() ) {
            throw new AssertionError( "Not running on task queue" );
        }
    }

    /**
     * The returned Future completes normally even when runnable throws, because the wrapper
     * catches the failure and sends it to the main thread instead.
     */
    public Future<?> submit( final Runnable runnable ) {
        return _executor.submit( new Runnable() {
            @Override
            public void run() {
                try {
                    // Resets the plain queue name, which also clears a "name-task" name left
                    // behind when a RunnableIntf task threw before its rename back.
                    Thread.currentThread().setName( _name );
                    _onTaskPool.set( true );
                    runnable.run();
                }
                catch( final Throwable e ) {
                    // Rethrowing on the main thread makes the failure visible there, while the
                    // worker thread itself survives and goes on to the next task.
                    PlatformImpl.getInstance().runOnMain( new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException( e );
                        }
                    } );
                }
            }
        } );
    }

    @Override
    public void submit( final RunnableIntf task ) {
        _executor.submit( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread thread = Thread.currentThread();
                    // For example, queue "db" running task "flush" shows up as thread "db-flush"
                    // while the task runs.
                    thread.setName( _name + "-" + task.getName() );
                    _onTaskPool.set( true );
                    task.run();
                    // Runs only when task returns normally; after a throw the longer name stays
                    // until the next task renames the thread.
                    thread.setName( _name );
                }
                catch( final Throwable e ) {
                    PlatformImpl.getInstance().runOnMain( new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException( e );
                        }
                    } );
                }
            }
        } );
    }

    @Override
    public void submitAfter( final RunnableIntf task, long ms ) {
        // Same wrapping as the immediate RunnableIntf submit, but the task is queued to run no
        // earlier than ms milliseconds from now.
        _executor.schedule( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread thread = Thread.currentThread();
                    thread.setName( _name + "-" + task.getName() );
                    _onTaskPool.set( true );
                    task.run();
                    thread.setName( _name );
                }
                catch( final Throwable e ) {
                    PlatformImpl.getInstance().runOnMain( new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException( e );
                        }
                    } );
                }
            }
        }, ms, TimeUnit.MILLISECONDS );
    }

    public Future<?> submitAfter( final Runnable runnable, long ms ) {
        // Unlike the RunnableIntf overload, this one returns the Future, so the caller can cancel
        // the task before its delay expires.
        return _executor.schedule( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName( _name );
                    _onTaskPool.set( true );
                    runnable.run();
                }
                catch( final Throwable e ) {
                    PlatformImpl.getInstance().runOnMain( new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException( e );
                        }
                    } );
                }
            }
        }, ms, TimeUnit.MILLISECONDS );
    }

    public Future<?> submitRecurring( final Runnable runnable, long initialDelayMs, long periodMs ) {
        // Catching every Throwable inside the wrapper keeps the fixed-rate schedule alive, since
        // an escaped exception would stop later runs; on one thread, a run that overruns periodMs
        // delays the next run instead of overlapping it.
        return _executor.scheduleAtFixedRate( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName( _name );
                    _onTaskPool.set( true );
                    runnable.run();
                }
                catch( final Throwable e ) {
                    PlatformImpl.getInstance().runOnMain( new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException( e );
                        }
                    } );
                }
            }
        }, initialDelayMs, periodMs, TimeUnit.MILLISECONDS );
    }

    @Override
    public void shutdown() {
        _executor.shutdown();
    }
}
