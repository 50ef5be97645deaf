/*
 * Sets up the home grid as a RecyclerView with a GridLayoutManager whose column count comes from
 * the screen width. It creates a SectionedRecyclerAdapter with two sections, in this order: the
 * conversations, loaded through a PreparedQuery on the conversation DAO, and then a header-only
 * create-group section. Taps and long presses from ItemClickSupport are passed into the adapter.
 * The owner calls setQuery to choose which conversations appear and setClickListener to receive
 * events; taps that arrive while no listener is set are dropped.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.recyclerAdapter.PreparedQueryRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.ui.recyclerAdapter.ViewCell;
import co.prisator.common.ui.recyclerAdapter.ViewRecyclerAdapterSection;
import co.prisator.common.utils.DevUtils;

import com.j256.ormlite.stmt.PreparedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lucasr.twowayview.ItemClickSupport;

/**
 * The home grid: one tile per conversation of the query, in the query's order, followed by the
 * "create group" tile. Taps and long presses go from ItemClickSupport through the sectioned
 * adapter to the sections, which hand the tile's conversation to the ClickListener.
 */
public class ConversationsGridView extends RecyclerView {
    private static final Logger Log = LoggerFactory.getLogger(ConversationsGridView.class);

    ClickListener _clickListener;
    final SectionedRecyclerAdapter _adapter;
    private final PreparedQueryRecyclerAdapterSection<Conversation, ConversationsGridCell> _conversationsSection;
    private final ViewRecyclerAdapterSection _createGroupSection;

    /**
     * Used when the view is created in code; it passes null attributes to the two-argument
     * constructor.
     */
    public ConversationsGridView(Context context) {
        this(context, null);
    }

    public ConversationsGridView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the adapter and sections stay null.
        if (isInEditMode()) {
            _adapter = null;
            _conversationsSection = null;
            _createGroupSection = null;
            return;
        }
        setLayoutManager(new GridLayoutManager(context, calculateColumnCount()));
        // The context must be a FragmentActivity, or this cast throws a ClassCastException.
        final FragmentActivity activity = (FragmentActivity) context;
        _adapter = new SectionedRecyclerAdapter(activity);

        // The section lists nothing until setQuery gives it a query; each tile is a
        // ConversationsGridCell bound to one row.
        _conversationsSection = new PreparedQueryRecyclerAdapterSection<Conversation, ConversationsGridCell>(_adapter, CommonDaoManager.getInstance().getConversationDao()) {
            @Override
            public ConversationsGridCell onCreateView() {
                return new ConversationsGridCell(context);
            }

            @Override
            public void onBindView(ConversationsGridCell view, Conversation item) {
                view.setConversation(item);
            }

            @Override
            public void onRowClicked(ConversationsGridCell view) {
                // Taps that arrive before setClickListener is called are dropped.
                if (_clickListener != null) {
                    _clickListener.onConversationClicked(view, view.getConversation());
                }
            }

            @Override
            public void onRowLongClicked(ConversationsGridCell view) {
                if (_clickListener != null) {
                    _clickListener.onConversationLongClicked(view, view.getConversation());
                }
            }
        };

        // A section with only its header: the create-group tile after the conversations.
        _createGroupSection = new ViewRecyclerAdapterSection(_adapter, new RecyclerAdapterSection.HeaderFactory() {
            @Override
            public View onCreateHeaderView() {
                return new ViewCell(context, R.layout.home_conversations_grid_create_group_cell);
            }
        }) {
            // The create-group tile has no rows of its own, so its taps arrive as header clicks.
            @Override
            public void onHeaderClicked(View view) {
                if (_clickListener != null) {
                    _clickListener.onCreateGroupClicked();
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
                // Returning true consumes the long press.
                _adapter.deliverLongClickEvent(view, position);
                return true;
            }
        });

        // Sections appear in the order they are added, so the create-group tile follows the last
        // conversation.
        _adapter.addSection(_conversationsSection);
        _adapter.addSection(_createGroupSection);
        setAdapter(_adapter);
    }

    /**
     * Must run on the main thread, like the tile accessors; the new listener receives every tap
     * from then on.
     */
    void setClickListener(ClickListener clickListener) {
        DevUtils.AssertMainThread();
        _clickListener = clickListener;
    }

    /**
     * A null query detaches the grid from its conversations.
     */
    void setQuery(PreparedQuery<Conversation> query) {
        _conversationsSection.setQuery(query);
    }

    /**
     * Tiles are an inch wide, with at least two columns.
     */
    private int calculateColumnCount() {
        int columnWidthInPixels = getContext().getResources().getDisplayMetrics().densityDpi;
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        // densityDpi is pixels per inch, so each column is about an inch wide. For example, 1080
        // px at 480 dpi gives 1080/480 = 2 columns, and 1440 px at 320 dpi gives 4. The inner max
        // guards against dividing by zero.
        return Math.max(2, width / Math.max(1, columnWidthInPixels));
    }

    /**
     * Each conversation callback receives the tapped tile as its anchor view, together with that
     * tile's bound conversation.
     */
    interface ClickListener {
        void onConversationClicked(View anchor, Conversation conversation);

        void onConversationLongClicked(View anchor, Conversation conversation);

        void onCreateGroupClicked();
    }
}
