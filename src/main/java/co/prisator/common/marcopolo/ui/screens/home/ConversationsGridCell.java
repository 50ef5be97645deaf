/*
 * Inflates the tile layout into itself once and keeps references to its child views.
 * ConversationsGridView's section then rebinds the tile through setConversation each time the grid
 * reuses it. getConversation returns the conversation that was bound last, which the grid hands to
 * its ClickListener when the tile is tapped or long-pressed. Both methods assert that they run on
 * the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.ui.widgets.imageviews.ConversationImageView;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One tile of the home grid: the conversation's picture and title, an unread mark while it holds
 * unread messages and a muted mark for a muted group.
 */
class ConversationsGridCell extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(ConversationsGridCell.class);
    private final Context _context;
    private final ConversationImageView _avatar;
    private final TextView _titleView;
    private final View _unreadView;
    private final View _mutedView;
    private Conversation _conversation;

    ConversationsGridCell(Context context) {
        super(context);
        _context = context;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_conversations_grid_cell, this, true);
        _avatar = (ConversationImageView) findViewById(R.id.home_conversations_grid_cell_avatar);
        _titleView = (TextView) findViewById(R.id.home_conversations_grid_cell_title);
        _unreadView = findViewById(R.id.home_conversations_grid_cell_unread);
        _mutedView = findViewById(R.id.home_conversations_grid_cell_muted);
    }

    Conversation getConversation() {
        DevUtils.AssertMainThread();
        return _conversation;
    }

    /**
     * Every view is set on each call, including both visibilities, so a reused tile keeps nothing
     * from its previous conversation. The conversation must not be null.
     */
    void setConversation(Conversation conversation) {
        DevUtils.AssertMainThread();
        _conversation = conversation;
        _avatar.setConversation(conversation);
        _titleView.setText(conversation.buildFullTitle(_context, false));
        // For example, an unread count of 3 shows the mark, and 0 hides it.
        _unreadView.setVisibility(conversation.getUnreadMessageCount() > 0 ? VISIBLE : GONE);
        // Only groups can show the muted mark; a muted one-to-one conversation shows none.
        _mutedView.setVisibility(conversation.isGroup() && conversation.isMuted() ? VISIBLE : GONE);
    }
}
