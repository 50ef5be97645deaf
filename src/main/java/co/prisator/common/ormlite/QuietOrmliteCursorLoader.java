/*
 * Replaces the parent's reload-on-every-change behaviour with a three-state machine that onChange
 * and deliverResult share under one lock.
 */
package co.prisator.common.ormlite;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

/**
 * Derived from OrmLiteCursorLoader. The difference is that changes arriving
 * while a load is in progress don't start another load right away; they are
 * coalesced into a single reload once the current result has been delivered.
 */
public class QuietOrmliteCursorLoader<T> extends OrmLiteCursorLoader<T> {

    private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(QuietOrmliteCursorLoader.class);

    public QuietOrmliteCursorLoader(Context context, Dao<T, ?> dao, PreparedQuery<T> query) {
        super(context, dao, query);
    }

    /**
     * IDLE means no change-driven load; RUNNING means one is in flight; PENDING means one is in
     * flight and at least one more change has arrived since it began.
     */
    private enum LoaderState {
        IDLE,
        RUNNING,
        PENDING,
    }

    private final Object _loaderStateLock = new Object();
    private volatile LoaderState _loaderState = LoaderState.IDLE;

    @Override
    public void deliverResult(Cursor cursor) {
        super.deliverResult(cursor);

        final boolean equalsPending;
        // Example: a load is running and three changes arrive. The first moves RUNNING to PENDING
        // and the next two do nothing. Delivery then moves PENDING back to RUNNING and starts one
        // reload, and when that reload delivers, the state returns to IDLE.
        synchronized (_loaderStateLock) {
            if (_loaderState == LoaderState.PENDING) {
                equalsPending = true;
                _loaderState = LoaderState.RUNNING;
            } else {
                equalsPending = false;
                _loaderState = LoaderState.IDLE;
            }
        }

        if (equalsPending) {
            onContentChanged(); // reload if a change arrived while running
        }
    }

    @Override
    public void onChange() {
        final boolean equalsIdle;
        synchronized (_loaderStateLock) {
            // A load that the framework starts on its own leaves the state IDLE, so a change
            // during such a load triggers a reload at once.
            if (_loaderState == LoaderState.IDLE) {
                _loaderState = LoaderState.RUNNING;
                equalsIdle = true;
            } else if (_loaderState == LoaderState.RUNNING) {
                _loaderState = LoaderState.PENDING;
                equalsIdle = false;
            } else {
                equalsIdle = false;
            }
        }

        if (equalsIdle) {
            // onContentChanged is called outside the lock, so the reload it starts does not run
            // while the lock is held.
            onContentChanged();
        }
    }
}
