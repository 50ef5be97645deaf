/*
 * A vertical RecyclerView that lists conversations from a database query and lets rows be
 * selected. Rows come from one prepared-query section over the conversation DAO inside a sectioned
 * adapter, and each row is a ForwardMessageConversationCell bound to one conversation. Taps go
 * through ItemClickSupport to the adapter, and the selection handler attached to the section keeps
 * the chosen conversations for getSelected. setQuery replaces the section's query.
 */
package co.prisator.common.marcopolo.ui.screens.forwardMessage;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import co.prisator.common.models.Conversation;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.recyclerAdapter.PreparedQueryRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSelectionHandler;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lucasr.twowayview.ItemClickSupport;

public class ForwardMessageConversationListView extends RecyclerView {
    private static final Logger Log = LoggerFactory.getLogger(ForwardMessageConversationCell.class);
    final SectionedRecyclerAdapter _adapter;
    private final RecyclerAdapterSelectionHandler<Conversation> _selectionHandler;
    private final PreparedQueryRecyclerAdapterSection<Conversation, ForwardMessageConversationCell> _section;

    public ForwardMessageConversationListView(Context context) {
        this(context, null);
    }

    public ForwardMessageConversationListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor all three fields stay null and no adapter is set, so the accessors
        // below must not be used there.
        if (isInEditMode()) {
            this._adapter = null;
            this._selectionHandler = null;
            this._section = null;
            return;
        }
        // The context must be a ForwardMessageActivity; any other context makes this cast throw.
        final ForwardMessageActivity activity = (ForwardMessageActivity) getContext();
        // Orientation 1 is vertical, and the layout is not reversed.
        setLayoutManager(new LinearLayoutManager(activity, 1, false));
        this._adapter = new SectionedRecyclerAdapter(activity);
        this._selectionHandler = new RecyclerAdapterSelectionHandler();
        this._section = new PreparedQueryRecyclerAdapterSection<Conversation, ForwardMessageConversationCell>(this._adapter, CommonDaoManager.getInstance().getConversationDao()) {
            public ForwardMessageConversationCell onCreateView() {
                return new ForwardMessageConversationCell(activity);
            }

            public void onBindView(ForwardMessageConversationCell view, Conversation item) {
                view.setConversation(item);
            }
        };
        // The section and the accessors share this one handler, so the view and the activity read
        // the same selection.
        this._section.setSelectionHandler(this._selectionHandler);
        ItemClickSupport.addTo(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            public void onItemClick(RecyclerView parent, View child, int position, long id) {
                // Taps are not handled here; the tapped child and its position are handed to the
                // adapter.
                ForwardMessageConversationListView.this._adapter.deliverClickEvent(child, position);
            }
        });
        this._adapter.addSection(this._section);
        setAdapter(this._adapter);
    }

    RecyclerAdapterSelectionHandler<Conversation> getSelectionHandler() {
        return this._selectionHandler;
    }

    Set<Conversation> getSelected() {
        return this._selectionHandler.getSelected();
    }

    /**
     * A null query is passed to the section as is.
     */
    void setQuery(@Nullable PreparedQuery<Conversation> query) {
        this._section.setQuery(query);
    }
}
