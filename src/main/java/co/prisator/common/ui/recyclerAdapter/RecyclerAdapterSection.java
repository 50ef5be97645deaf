/*
 * Base for one section of a SectionedRecyclerAdapter: an optional header row followed by the
 * section's own rows, numbered from 0 relative to the section's start. The adapter converts global
 * positions to section positions, and the section then removes the header slot before binding
 * rows, delivering clicks or asking a subclass for stable ids. Visibility settings are stored and
 * pushed to the adapter's notifyChanged, which recomputes every section's offset. Subclasses
 * supply row views, binding, ids and click hooks, and a set _selectable makes row clicks toggle
 * the view's selected state.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.content.Context;
import android.view.View;

import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecyclerAdapterSection<ViewType extends View>
{
    private static final Logger Log = LoggerFactory.getLogger(RecyclerAdapterSection.class);

    /**
     * While false the header slot is 0, and the shown subclasses add rows only while it is true.
     */
    private boolean _sectionVisible = true;
    private boolean _headerVisible = true;

    protected final SectionedRecyclerAdapter _adapter;
    /**
     * Null means no header: isHeaderVisible is then false, so the adapter never assigns a header
     * view type to this section.
     */
    protected HeaderFactory _headerFactory;

    protected boolean _selectable;
    protected boolean _showHeaderIfEmpty = false;

    public RecyclerAdapterSection(SectionedRecyclerAdapter adapter, HeaderFactory headerFactory) {
        _adapter = adapter;
        _headerFactory = headerFactory;
    }

    public int getItemCount() {
        // The base count is just the header slot; subclasses add their rows.
        return (isHeaderVisible() && isSectionVisible()) ? 1 : 0;
    }

    public long getItemId(int position) {
        long id;
        // Position is relative to the section, header included. Example: with a header, 0 gives
        // the header factory's hashCode and 3 asks getStableItemId for row 2; -1 gives -1.
        if (position == -1) {
            id = -1L;
        }
        else {
            if (isHeaderVisible()) {
                if (position == 0) {
                    return _headerFactory.hashCode();
                }
                position--;
            }
            id = getStableItemId(position);
        }
        return id;
    }

    public abstract long getStableItemId(int position);

    public boolean isHeaderVisible() {
        DevUtils.AssertMainThread();
        return _headerFactory != null && _headerVisible;
    }

    public void setHeaderVisible(boolean visible) {
        setHeaderVisible(visible, true);
    }

    /**
     * Passing notify false lets several settings change before a single adapter refresh.
     */
    public void setHeaderVisible(boolean visible, boolean notify) {
        DevUtils.AssertMainThread();
        _headerVisible = visible;
        if (notify) {
            _adapter.notifyChanged();
        }
    }

    public void setShowHeaderIfEmpty(boolean showHeaderIfEmpty) {
        setShowHeaderIfEmpty(showHeaderIfEmpty, true);
    }

    public void setShowHeaderIfEmpty(boolean showHeaderIfEmpty, boolean notify) {
        DevUtils.AssertMainThread();
        _showHeaderIfEmpty = showHeaderIfEmpty;
        if (notify) {
            _adapter.notifyChanged();
        }
    }

    public boolean isSectionVisible() {
        DevUtils.AssertMainThread();
        return _sectionVisible;
    }

    public void setSectionVisible(boolean visible) {
        DevUtils.AssertMainThread();
        _sectionVisible = visible;
        _adapter.notifyChanged();
    }

    public int getSectionOffset() {
        DevUtils.AssertMainThread();
        // Offset as recorded at the adapter's last notifyChanged.
        return _adapter.getSectionOffset(this);
    }

    // Methods to override
    
    public ViewType createView() {
        return null;
    }

    public void bindView(ViewType view, int position) {
    }

    public void onHeaderClicked(View view) { }
    public void onHeaderLongClicked(View view) { }
    public void onRowClicked(ViewType view) { }
    public void onRowLongClicked(ViewType view) { }
    protected void notifyItemSelected(View view, int position, boolean selected) { }

    // Called by SectionedRecyclerAdapter
    
    public RecyclerAdapter.ViewHolder createViewHolder(boolean isHeader) {
        // The header branch calls the factory, so it needs a non-null _headerFactory.
        return isHeader ? new RecyclerAdapter.ViewHolder<>(_headerFactory.onCreateHeaderView()) : new RecyclerAdapter.ViewHolder<>(createView());
    }

    public void bindViewHolder(RecyclerAdapter.ViewHolder holder, int position, boolean isHeader) {
        if (!isHeader) {
            // Row binding works on row indices, so the header slot is removed first; header
            // holders are not bound here.
            if (isHeaderVisible()) {
                position--;
            }
            bindView((ViewType) holder.getView(), position);
        }
    }

    public void deliverClickEvent(View view, int position) {
        // Read once so the header test and the index shift agree.
        boolean isHeaderVisible = isHeaderVisible();

        if (isHeaderVisible && position == 0) {
            notifyHeaderClicked(view);
        }
        else {
            if (isHeaderVisible) {
                position--;
            }
            notifyRowClicked((ViewType) view, position);
        }
    }

    public void deliverLongClickEvent(View view, int position) {
        boolean isHeaderVisible = isHeaderVisible();

        if (isHeaderVisible && position == 0) {
            notifyHeaderLongClicked(view);
        }
        else {
            if (isHeaderVisible) {
                position--;
            }
            notifyRowLongClicked((ViewType) view, position);
        }
    }

    private void notifyHeaderClicked(View view) {
        onHeaderClicked(view);
    }

    private void notifyHeaderLongClicked(View view) {
        onHeaderLongClicked(view);
    }
    
    private void notifyRowClicked(ViewType view, int position) {
        DevUtils.AssertMainThread();
        if (_selectable) {
            // The view is toggled before the hooks, so notifyItemSelected and onRowClicked see its
            // new state.
            boolean selected = !view.isSelected();
            view.setSelected(selected);
            notifyItemSelected(view, position, selected);
        }
        onRowClicked(view);
    }

    private void notifyRowLongClicked(ViewType view, int position) {
        onRowLongClicked(view);
    }

    public abstract static class HeaderFactory {
        public abstract View onCreateHeaderView();
    }

    public static class DefaultHeaderFactory extends HeaderFactory {
        private Context _context;
        private int _viewID;

        public DefaultHeaderFactory(Context context, int viewID) {
            _context = context;
            _viewID = viewID;
        }

        @Override
        public View onCreateHeaderView() {
            return new ViewCell(_context, _viewID);
        }
    }
}
