/*
 * A RecyclerView grid holding one section of ArchiveMessage items, each drawn by a
 * ConversationArchiveGridCell. The column count fits as many fixed-width columns as the display
 * width allows. Taps go from ItemClickSupport through the sectioned adapter to the section's
 * onRowClicked, which hands the cell's message to the registered ClickListener. addMessages
 * appends pages, and isScrolledToBottom lets the activity decide when to fetch more.
 */
package co.prisator.common.marcopolo.ui.screens.conversationArchive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import co.prisator.common.CommonApplication;
import co.prisator.common.ui.recyclerAdapter.ArrayRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.mp.ArchiveMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lucasr.twowayview.ItemClickSupport;

public class ConversationArchiveGridView extends RecyclerView {
    private static final Logger Log = LoggerFactory.getLogger(ConversationArchiveGridView.class);
    final Context _context;
    ClickListener _clickListener;
    final SectionedRecyclerAdapter _adapter;
    private final ArrayRecyclerAdapterSection _section;
    private final GridLayoutManager _layoutManager;

    @SuppressLint("ClickableViewAccessibility")
    public ConversationArchiveGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        // In layout-editor preview the adapter, section and layout manager stay null, and the
        // other methods are not usable.
        if (isInEditMode()) {
            _adapter = null;
            _section = null;
            _layoutManager = null;
        } else {
            int columnWidthInPixels = calculateColumnWidthInPixels();
            int columnCount = calculateColumnCount(columnWidthInPixels);
            _layoutManager = new GridLayoutManager(context, columnCount);
            setLayoutManager(_layoutManager);
            // The hosting context must be ConversationArchiveActivity itself, or this cast fails.
            ConversationArchiveActivity activity = (ConversationArchiveActivity) getContext();
            _adapter = new SectionedRecyclerAdapter(activity);

            _section = new ArrayRecyclerAdapterSection<ArchiveMessage, ConversationArchiveGridCell>(_adapter) {
                @Override
                public ConversationArchiveGridCell onCreateView() {
                    return new ConversationArchiveGridCell(_context);
                }

                @Override
                public void onBindView(ConversationArchiveGridCell view, ArchiveMessage data) {
                    view.setArchiveMessage(data);
                }

                @Override
                public void onRowClicked(ConversationArchiveGridCell view) {
                    DevUtils.AssertMainThread();
                    // Clicks that arrive before setClickListener is called are dropped.
                    if (_clickListener != null) {
                        _clickListener.onArchiveMessageClicked(view, view.getArchiveMessage());
                    }
                }
            };

            ItemClickSupport itemClickSupport = ItemClickSupport.addTo(this);
            itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
                    _adapter.deliverClickEvent(view, position);
                }
            });
            itemClickSupport.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
                    _adapter.deliverLongClickEvent(view, position);
                    // Returning true consumes the long press.
                    return true;
                }
            });
            _adapter.addSection(_section);
            setAdapter(_adapter);
        }
    }

    public ConversationArchiveGridView(final Context context) {
        this(context, null);
    }

    public boolean isScrolledToBottom() {
        // True when the last adapter position is fully visible, for example position 39 of 40
        // items. With no items both sides are -1 (RecyclerView.NO_POSITION), so an empty grid
        // counts as scrolled to the bottom.
        return (_layoutManager.findLastCompletelyVisibleItemPosition() == (_adapter.getItemCount() - 1));
    }

    void setClickListener(final ClickListener clickListener) {
        DevUtils.AssertMainThread();
        _clickListener = clickListener;
    }

    public void addMessages(final List<ArchiveMessage> messages) {
        DevUtils.AssertMainThread();
        // Appends after the existing items, so successive pages keep their load order.
        _section.addItems(messages);
    }

    // Columns are three quarters of an inch wide
    private int calculateColumnWidthInPixels() {
        // For example, 480 dpi gives 360 pixels.
        return (int) (getContext().getResources().getDisplayMetrics().densityDpi * 0.75f);
    }

    private int calculateColumnCount(int columnWidthInPx) {
        Point displaySize = CommonApplication.getInstance().getDisplaySize();
        // Integer division floors the result: a display 1080 pixels wide with 360-pixel columns
        // gives 3 columns, and one 1000 pixels wide gives 2.
        return displaySize.x / columnWidthInPx;
    }

    /**
     * The activity implements this to start playback of the tapped message.
     */
    interface ClickListener {
        void onArchiveMessageClicked(View view, ArchiveMessage message);
    }
}
