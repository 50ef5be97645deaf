/*
 * Stand-in for TwoWayView's ItemClickSupport (org.lucasr.twowayview, never released to a Maven
 * registry): item click and long-click listeners for a RecyclerView, written from the app's
 * callers. The app's obfuscated copy of it (org.lucasr.twowayview.b_2) is pointed at this class.
 */
package org.lucasr.twowayview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one instance per RecyclerView in a weak map, made by addTo. Its constructor sets the
 * shared click and long-click handlers on each child as it attaches to the window. Those handlers
 * pass the child's adapter position and item id to whichever listener is set, and they skip
 * children whose position is NO_POSITION.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    private static final Map<RecyclerView, ItemClickSupport> ATTACHED = new WeakHashMap<>();

    private final RecyclerView _recyclerView;
    private OnItemClickListener _clickListener;
    private OnItemLongClickListener _longClickListener;

    private final View.OnClickListener _onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = _recyclerView.getChildAdapterPosition(view);
            if (_clickListener != null && position != RecyclerView.NO_POSITION) {
                _clickListener.onItemClick(_recyclerView, view, position, _recyclerView.getChildItemId(view));
            }
        }
    };

    private final View.OnLongClickListener _onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int position = _recyclerView.getChildAdapterPosition(view);
            if (_longClickListener == null || position == RecyclerView.NO_POSITION) {
                return false;
            }
            return _longClickListener.onItemLongClick(_recyclerView, view, position, _recyclerView.getChildItemId(view));
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        _recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(_onClick);
                view.setOnLongClickListener(_onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The list's one ItemClickSupport, made on first use. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        synchronized (ATTACHED) {
            ItemClickSupport support = ATTACHED.get(recyclerView);
            if (support == null) {
                support = new ItemClickSupport(recyclerView);
                ATTACHED.put(recyclerView, support);
            }
            return support;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        _clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        _longClickListener = listener;
    }
}
