/*
 * Gives a section typed items: a row is bound by looking up the item for its row index and passing
 * it to onBindView. A selection handler, when set, mirrors its selection state onto row views and
 * receives the toggles from row clicks.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.view.View;

import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TypedRecyclerAdapterSection<T, ViewType extends View> extends RecyclerAdapterSection<ViewType>
{
    private static final Logger Log = LoggerFactory.getLogger(TypedRecyclerAdapterSection.class);

    private RecyclerAdapterSelectionHandler _selectionHandler;

    public TypedRecyclerAdapterSection(SectionedRecyclerAdapter adapter, HeaderFactory headerFactory) {
        super(adapter, headerFactory);
    }

    @Override
    public ViewType createView() {
        return onCreateView();
    }

    @Override
    public void bindView(ViewType view, int position) {
        DevUtils.AssertMainThread();
        T item = getTypedItem(position);
        onBindView(view, item);
        if (_selectionHandler != null) {
            // Applied after onBindView so a recycled view's selected state matches the handler
            // whatever the subclass set.
            view.setSelected(_selectionHandler.isSelected(item));
        }
    }

    public void setSelectionHandler(RecyclerAdapterSelectionHandler handler) {
        DevUtils.AssertMainThread();
        _selectionHandler = handler;
        // Setting a handler turns on the base class's click toggling, and clearing it turns that
        // off.
        _selectable = (_selectionHandler != null);
    }

    @Override
    protected void notifyItemSelected(View view, int position, boolean selected) {
        DevUtils.AssertMainThread();
        if (_selectionHandler != null) {
            _selectionHandler.itemSelectionChanged(view, getTypedItem(position), selected);
        }
    }

    public abstract T getTypedItem(int position);

    public abstract void onBindView(ViewType view, T item);

    public abstract ViewType onCreateView();
}
