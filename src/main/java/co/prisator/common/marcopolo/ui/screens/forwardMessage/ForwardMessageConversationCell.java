/*
 * A list row that shows one conversation's avatar and full title, inflated from its own layout.
 * The avatar's animation is turned off at construction, and both accessors assert that they run on
 * the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.forwardMessage;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.ui.widgets.imageviews.ConversationImageView;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardMessageConversationCell extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(ForwardMessageConversationCell.class);
    @Nullable
    private Conversation _conversation;
    private final ConversationImageView _avatar;
    private final Context _context;
    private final TextView _textView;

    public ForwardMessageConversationCell(Context context) {
        super(context);
        this._context = context;
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.forward_messsage_conversation_cell, this, true);
        this._textView = (TextView) findViewById(R.id.forward_message_conversation_cell_name);
        this._avatar = (ConversationImageView) findViewById(R.id.forward_message_conversation_cell_avatar);
        this._avatar.setAnimationEnabled(false);
    }

    /**
     * Returns null until setConversation has been called.
     */
    @Nullable
    public Conversation getConversation() {
        DevUtils.AssertMainThread();
        return this._conversation;
    }

    public void setConversation(Conversation conversation) {
        DevUtils.AssertMainThread();
        this._conversation = conversation;
        this._avatar.setConversation(this._conversation);
        // The conversation must not be null, because buildFullTitle is called on it; the false
        // argument is passed as is.
        this._textView.setText(this._conversation.buildFullTitle(this._context, false));
    }
}
