/*
 * Combines a chips search field with a selectable conversation list and keeps the two in step.
 * Selecting a list row adds a chip, removing a chip deselects its row, and typing in the chips
 * field asks the activity's QueryDelegate for a new query with the typed filter. The constructor
 * also styles the parent's action bar and shows its back button, and dragging the list hides the
 * keyboard.
 */
package co.prisator.common.marcopolo.ui.screens.forwardMessage;

import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSelectionHandler;
import co.prisator.common.ui.widgets.chips.ChipsTextView;
import co.prisator.common.ui.widgets.chips.ConversationChipsTextView;
import co.prisator.common.utils.ActivityUtils;

import com.j256.ormlite.stmt.PreparedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardMessageActivityView extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(ForwardMessageActivityView.class);
    final ConversationChipsTextView _chipsView;
    final ForwardMessageConversationListView _conversationsList;
    private QueryDelegate _queryDelegate;

    /**
     * Supplies the conversation query for a filter; a null return leaves the list with a null
     * query.
     */
    interface QueryDelegate {
        PreparedQuery<Conversation> updateQuery(String str);
    }

    ForwardMessageActivityView(ForwardMessageActivity parent) {
        super(parent);
        // The parent must already have a support action bar, since its title and background are
        // set here without a check.
        ActionBar bar = parent.getSupportActionBar();
        bar.setTitle(R.string.forward_message_title);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(parent, true);
        ((LayoutInflater) parent.getSystemService("layout_inflater")).inflate(R.layout.forward_message_activity_view, this, true);
        this._chipsView = (ConversationChipsTextView) findViewById(R.id.forward_message_chips_view);
        this._chipsView.setHint(R.string.forward_message_search_hint);
        this._chipsView.setSearchTextListener(new ChipsTextView.SearchTextListener<Conversation>() {
            public void searchTextChanged(@Nullable String filter) {
                ForwardMessageActivityView.this.updateQuery(filter);
            }
        });
        // A removed chip is turned back into a deselected list row, so the chips and the selection
        // stay matched.
        this._chipsView.setItemRemovedListener(new ChipsTextView.ItemRemovedListener<Conversation>() {
            public void itemRemoved(Conversation item) {
                ForwardMessageActivityView.this._conversationsList.getSelectionHandler().deselectItem(item);
            }
        });
        this._conversationsList = (ForwardMessageConversationListView) findViewById(R.id.forward_message_conversation_list);
        this._conversationsList.getSelectionHandler().setSelectionListener(new RecyclerAdapterSelectionHandler.SelectionListener<Conversation>() {
            // Selection changes drive the chips: selected adds the conversation as a chip,
            // deselected removes it.
            public void onItemSelectionChange(Conversation item, boolean selected) {
                if (selected) {
                    ForwardMessageActivityView.this._chipsView.addObject(item);
                } else {
                    ForwardMessageActivityView.this._chipsView.removeObject(item);
                }
            }
        });
        this._conversationsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so the keyboard hides only when
                // the user starts dragging the list.
                if (newState == 1) {
                    ActivityUtils.hideKeyboard(ForwardMessageActivityView.this._chipsView);
                }
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    ConversationChipsTextView getChipsView() {
        return this._chipsView;
    }

    ForwardMessageConversationListView getConversationsList() {
        return this._conversationsList;
    }

    /**
     * The query is rebuilt right away, so passing null also clears the list's query.
     */
    void setQueryDelegate(QueryDelegate delegate) {
        this._queryDelegate = delegate;
        updateQuery(null);
    }

    /**
     * Rebuilds the query with a null filter, whatever text is in the chips field.
     */
    void refresh() {
        updateQuery(null);
    }

    /**
     * Every change of delegate, message or search text ends here; with no delegate the list gets a
     * null query.
     */
    final void updateQuery(@Nullable String filter) {
        if (this._queryDelegate != null) {
            this._conversationsList.setQuery(this._queryDelegate.updateQuery(filter));
        } else {
            this._conversationsList.setQuery(null);
        }
    }
}
