/*
 * Holds the Cursor delivered to the prepared-query loader and serves rows from it as mapped
 * objects for a recycler adapter. changeCursor swaps cursors on load and reset, moving a
 * DataSetObserver from the old cursor to the new one and closing the old one, while the observer's
 * callbacks flip the _cursorValid flag. Each change refreshes the adapter first and then tells the
 * optional listener, so the listener sees an adapter already updated.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.prisator.common.ormlite.PreparedQueryLoader;
import co.prisator.common.utils.DevUtils;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecyclerAdapterPreparedQueryLoader<T> extends PreparedQueryLoader<T>
{
    private static final Logger Log = LoggerFactory.getLogger(RecyclerAdapterPreparedQueryLoader.class);

    private final RecyclerAdapter<? extends View> _adapter;
    /**
     * A single observer instance, so the object registered on a cursor is the same one later
     * unregistered from it.
     */
    private final DataSetObserver _dataSetObserver;

    private OnCursorChangedListener _listener;
    private Cursor _cursor;
    /**
     * False after a reset or the cursor's invalidation; reads require it true, and getItemCount
     * reports 0 while it is false.
     */
    private boolean _cursorValid;

    public RecyclerAdapterPreparedQueryLoader(FragmentActivity activity, Dao<T, ?> dao, RecyclerAdapter<? extends View> adapter) {
        super(activity, dao);
        _adapter = adapter;
        _dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyChanged();
            }

            @Override
            public void onInvalidated() {
                notifyInvalidated();
            }
        };
    }

    @Override
    public void onLoadFinished(Cursor cursor, PreparedQuery<T> query) {
        changeCursor(cursor);
    }

    @Override
    public void onLoaderReset() {
        changeCursor(null);
    }

    public T getTypedItem(int position) {
        DevUtils.AssertMainThread();

        // Precondition: a valid cursor must be held, so callers check getItemCount before asking
        // for rows.
        if (!_cursorValid || _cursor == null) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!_cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        T t;
        try {
            // Maps the current cursor row through the inherited query using the DAO's object
            // cache; an SQLException is logged and yields a null item.
            t = _query.mapRow(new AndroidDatabaseResults(_cursor, _dao.getObjectCache(), true));
        }
        catch (SQLException e) {
            Log.warn("SQL exception getting typed item");
            t = null;
        }
        return t;
    }

    public int getItemCount() {
        DevUtils.AssertMainThread();
        // Example: a valid cursor of 12 rows gives 12, and after onLoaderReset it gives 0.
        return (_cursorValid && _cursor != null) ? _cursor.getCount() : 0;
    }

    public void setListener(OnCursorChangedListener listener) {
        DevUtils.AssertMainThread();
        _listener = listener;
    }

    final void notifyChanged() {
        DevUtils.AssertMainThread();
        // Marked valid before the refresh so the adapter's recount includes these rows.
        _cursorValid = true;
        _adapter.notifyChanged();
        if (_listener != null) {
            _listener.onCursorChanged();
        }
    }

    final void notifyInvalidated() {
        DevUtils.AssertMainThread();
        // Cleared before the refresh so the adapter recounts this source as empty.
        _cursorValid = false;
        _adapter.notifyInvalidated();
        if (_listener != null) {
            _listener.onCursorInvalidated();
        }
    }

    private void changeCursor(Cursor cursor) {
        DevUtils.AssertMainThread();
        // Passing the held cursor again does nothing, so it is neither re-notified nor closed.
        if (cursor != _cursor) {
            Cursor oldCursor = _cursor;
            try {
                if (oldCursor != null) {
                    oldCursor.unregisterDataSetObserver(_dataSetObserver);
                }

                // The new cursor is stored before notifying so the refresh reads from it rather
                // than from the old one.
                _cursor = cursor;

                if (_cursor != null) {
                    _cursor.registerDataSetObserver(_dataSetObserver);
                    notifyChanged();
                }
                else {
                    notifyInvalidated();
                }
            }
            finally {
                // Closing the old cursor last, in finally, happens even if a notification throws
                // and only after the adapter has moved to the new cursor.
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
        }
    }

    interface OnCursorChangedListener {
		void onCursorChanged();
		void onCursorInvalidated();
	}
}
