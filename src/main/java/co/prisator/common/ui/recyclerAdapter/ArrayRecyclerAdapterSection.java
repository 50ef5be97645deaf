/*
 * Keeps a section's rows in an in-memory list and exposes them to a SectionedRecyclerAdapter as
 * typed items. Each mutator replaces or appends to the list and then calls the adapter's
 * notifyChanged, which recomputes section offsets and refreshes the RecyclerView, so changes must
 * happen on the main thread.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.view.View;

import co.prisator.common.utils.DevUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ArrayRecyclerAdapterSection<T, ViewType extends View> extends TypedRecyclerAdapterSection<T, ViewType>
{
    private static final Logger Log = LoggerFactory.getLogger(ArrayRecyclerAdapterSection.class);

    /**
     * Elements of the caller's list are copied in, so edits to that list after the call do not
     * reach the section.
     */
    private final ArrayList<T> _items = new ArrayList<T>();

    public ArrayRecyclerAdapterSection(SectionedRecyclerAdapter adapter) {
        this(adapter, (HeaderFactory) null);
    }

    public ArrayRecyclerAdapterSection(SectionedRecyclerAdapter adapter, int headerViewId) {
        this(adapter, new DefaultHeaderFactory(adapter.getActivity(), headerViewId));
    }

    public ArrayRecyclerAdapterSection(SectionedRecyclerAdapter adapter, HeaderFactory headerFactory) {
        super(adapter, headerFactory);
    }

    @Override
    public int getItemCount() {
        DevUtils.AssertMainThread();
        int count = super.getItemCount();
        // Rows count only while the section is visible, on top of the header slot from super.
        // Example: header shown and 3 items gives 4, and a hidden section gives 0.
        if (isSectionVisible()) {
            count += _items.size();
        }
        return count;
    }

    @Override
    public long getStableItemId(int position) {
        DevUtils.AssertMainThread();
        // The id is the item's hashCode, so items that hash alike share a stable id.
        return _items.get(position).hashCode();
    }

    @Override
    public boolean isHeaderVisible() {
        DevUtils.AssertMainThread();
        // An empty list hides the header unless _showHeaderIfEmpty is set.
        return super.isHeaderVisible() && (_items.size() > 0 || _showHeaderIfEmpty);
    }

    @Override
    public T getTypedItem(int position) {
        DevUtils.AssertMainThread();
        return (position == -1) ? null : _items.get(position);
    }

    public void setItems(List<T> items) {
        DevUtils.AssertMainThread();
        _items.clear();
        _items.addAll(items);
        _adapter.notifyChanged();
    }

    public void addItem(T item) {
        DevUtils.AssertMainThread();
        _items.add(item);
        _adapter.notifyChanged();
    }

    public void addItems(List<T> items) {
        DevUtils.AssertMainThread();
        _items.addAll(items);
        _adapter.notifyChanged();
    }
}
