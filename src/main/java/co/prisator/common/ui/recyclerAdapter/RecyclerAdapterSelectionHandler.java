/*
 * Tracks which items are selected, mapping each item to the row view last shown as selected, or to
 * null when it was selected in code. Row clicks arrive through itemSelectionChanged, while
 * selectItem and deselectItem act directly; in single-select mode a new selection deselects every
 * other item. Items are HashMap keys, so their equals and hashCode decide identity.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.view.View;

import co.prisator.common.utils.DevUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecyclerAdapterSelectionHandler<T>
{
    private static final Logger Log = LoggerFactory.getLogger(RecyclerAdapterSelectionHandler.class);

    /**
     * The view is kept so deselection can clear its selected state; it may be null.
     */
    private final HashMap<T, View> _selectionMap;

    private SelectionListener _selectionListener;
    /**
     * Defaults to true; when false, each new selection drops all others.
     */
    private boolean _multiSelect;

    public RecyclerAdapterSelectionHandler() {
        _multiSelect = true;
        _selectionMap = new HashMap<T, View>();
    }

    public void setMultiSelect(boolean multiSelect) {
        _multiSelect = multiSelect;
    }

    public boolean isSelected(T item) {
        DevUtils.AssertMainThread();
        return _selectionMap.containsKey(item);
    }

    public Set<T> getSelected() {
        // Read-only view backed by the map, so it follows later selection changes.
        return Collections.unmodifiableSet(_selectionMap.keySet());
    }

    public void setSelectionListener(SelectionListener<T> listener) {
        DevUtils.AssertMainThread();
        _selectionListener = listener;
    }

    public void deselectItem(T item) {
        DevUtils.AssertMainThread();
        // An item that is not selected is a no-op, and the listener is not told in either case.
        View view = _selectionMap.remove(item);
        if (view != null) {
            view.setSelected(false);
        }
    }

    public void selectItem(T item) {
        DevUtils.AssertMainThread();
        // No view is known here, so null is stored until bindSelectedItem records one.
        updateMapForNewSelection(null, item);
        if (_selectionListener != null) {
            _selectionListener.onItemSelectionChange(item, true);
        }
    }

    public void bindSelectedItem(View view, T item) {
        // Only updates the view of an item already selected; it never adds a selection.
        if (_selectionMap.containsKey(item)) {
            _selectionMap.put(item, view);
        }
    }

    void itemSelectionChanged(View view, T item, boolean selected) {
        DevUtils.AssertMainThread();
        // Update selection map
        if (selected) {
            updateMapForNewSelection(view, item);
        }
        else {
            // The clicked view already shows the deselected state, so only the map changes.
            _selectionMap.remove(item);
        }
        // Notify the listener of the change
        if (_selectionListener != null) {
            _selectionListener.onItemSelectionChange(item, selected);
        }
    }

    void updateMapForNewSelection(View view, T item) {
        // Update selection map
        _selectionMap.put(item, view);
        if (!_multiSelect) {
            // Copy selection map to avoid concurrent modification errors
            ArrayList<T> ts = new ArrayList<T>();
            for (T t : _selectionMap.keySet()) {
                if (!t.equals(item)) {
                    ts.add(t);
                }
            }
            // For each to deselect
            for (T t : ts) {
                deselectItem(t);
            }
        }
    }

    public interface SelectionListener<T> {
        void onItemSelectionChange(T item, boolean selected);
    }
}
