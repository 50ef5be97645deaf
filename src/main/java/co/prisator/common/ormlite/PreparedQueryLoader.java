/*
 * Runs an ORMLite prepared query through the activity's support LoaderManager and passes the
 * resulting cursor to subclass callbacks. Each instance owns one loader id. setQuery restarts that
 * loader with a QuietOrmliteCursorLoader for the new query, and a null query or stop destroys it.
 */
package co.prisator.common.ormlite;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to load an ormlite prepared query into an activity.
 */
public abstract class PreparedQueryLoader<T> {
    private static final Logger Log = LoggerFactory.getLogger(PreparedQueryLoader.class);

    public final Dao<T, ?> _dao;
    protected final int _id;
    protected final FragmentActivity _activity;
    public PreparedQuery<T> _query;

    public abstract void onLoadFinished(Cursor cursor, final PreparedQuery<T> query);
    public abstract void onLoaderReset();

    public PreparedQueryLoader(FragmentActivity activity, Dao<T, ?> dao) {
        _activity = activity;
        _dao = dao;
        // Each instance takes its own generated id, and every LoaderManager call below uses it.
        _id = ActivityUtils.generateViewId();
    }

    public void setQuery(final PreparedQuery<T> query) {
        // Must run on the main thread, where these LoaderManager calls are made.
        DevUtils.AssertMainThread();

        _query = query;
        if (query != null) {
            // restartLoader replaces whatever loader holds this id, so switching queries discards
            // the earlier one instead of adding a second loader.
            _activity.getSupportLoaderManager().restartLoader(_id, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new QuietOrmliteCursorLoader<>(_activity, _dao, query);
                }

                @Override
                public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
                    // Passes along the query captured when setQuery ran, not the current value of
                    // _query.
                    PreparedQueryLoader.this.onLoadFinished(cursor, query);
                }

                @Override
                public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
                    PreparedQueryLoader.this.onLoaderReset();
                }
            });
        } else {
            stop();
        }
    }

    public void stop() {
        _activity.getSupportLoaderManager().destroyLoader(_id);
    }
}
