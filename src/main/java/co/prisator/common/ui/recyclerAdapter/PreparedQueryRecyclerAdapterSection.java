/*
 * Backs a section with rows read through an ORMLite prepared query, loaded by a
 * RecyclerAdapterPreparedQueryLoader bound to the section's adapter. The loader refreshes the
 * adapter itself when its cursor changes, then calls the onCursorLoaded and onCursorInvalidated
 * hooks, which subclasses may override. Until a valid cursor is held the section reports no rows.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.view.View;

import co.prisator.common.models.CommonDaoModel;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PreparedQueryRecyclerAdapterSection<T extends CommonDaoModel, ViewType extends View> extends TypedRecyclerAdapterSection<T, ViewType>
{
    private static final Logger Log = LoggerFactory.getLogger(PreparedQueryRecyclerAdapterSection.class);

    private final RecyclerAdapterPreparedQueryLoader<T> _loader;

    public PreparedQueryRecyclerAdapterSection(SectionedRecyclerAdapter adapter, Dao<T, ?> dao) {
        this(adapter, (HeaderFactory) null, dao);
    }

    public PreparedQueryRecyclerAdapterSection(SectionedRecyclerAdapter adapter, int headerViewId, Dao<T, ?> dao) {
        this(adapter, new DefaultHeaderFactory(adapter.getActivity(), headerViewId), dao);
    }

    public PreparedQueryRecyclerAdapterSection(SectionedRecyclerAdapter adapter, HeaderFactory headerFactory, Dao<T, ?> dao) {
        super(adapter, headerFactory);
        // The loader gets the adapter, so cursor swaps and cursor observer events refresh the
        // adapter and recompute offsets before the listener hooks run.
        _loader = new RecyclerAdapterPreparedQueryLoader<T>(adapter.getActivity(), dao, adapter);
        _loader.setListener(new RecyclerAdapterPreparedQueryLoader.OnCursorChangedListener() {
            @Override
            public void onCursorChanged() {
                onCursorLoaded();
            }

            @Override
            public void onCursorInvalidated() {
                PreparedQueryRecyclerAdapterSection.this.onCursorInvalidated();
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        if (isSectionVisible()) {
            count += _loader.getItemCount();
        }
        return count;
    }

    @Override
    public long getStableItemId(int position) {
        // Uses the model's own stable ID; reading the row throws IllegalStateException if no valid
        // cursor is held.
        return _loader.getTypedItem(position).getStableID();
    }

    @Override
    public boolean isHeaderVisible() {
        // With an empty or missing cursor the header is hidden unless _showHeaderIfEmpty is set.
        return super.isHeaderVisible() && (_loader.getItemCount() > 0 || _showHeaderIfEmpty);
    }

    /**
     * Row count without the header; 0 while no valid cursor is held.
     */
    public int getTypedItemCount() {
        return _loader.getItemCount();
    }

    @Override
    public T getTypedItem(int position) {
        return (position == -1) ? null : _loader.getTypedItem(position);
    }

    public void setQuery(PreparedQuery<T> query) {
        // Rows stay unavailable until the loader delivers a cursor through onLoadFinished.
        _loader.setQuery(query);
    }

    /**
     * Hook run after the adapter has already been refreshed for a new or changed cursor.
     */
    public void onCursorLoaded() { }

    public void onCursorInvalidated() { }
}
