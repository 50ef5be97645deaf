/*
 * Conversation version of the chips field: each added Conversation becomes a ConversationChipView
 * built with the field's shared ViewObservable and filled with that conversation.
 */
package co.prisator.common.ui.widgets.chips;

import android.content.Context;
import android.util.AttributeSet;

import co.prisator.common.models.Conversation;
import co.prisator.common.observable.ViewObservable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationChipsTextView extends ChipsTextView<Conversation, ConversationChipView> {

    private static final Logger Log = LoggerFactory.getLogger(ConversationChipsTextView.class);

    public ConversationChipsTextView(final Context context) {
        this(context, null);
    }

    public ConversationChipsTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ConversationChipView createView(final Conversation conversation, final ViewObservable viewObservable) {
        final ConversationChipView chipView = new ConversationChipView(getContext(), viewObservable);
        // Runs after construction, so the image view already uses the shared observable when it
        // binds the conversation.
        chipView.setConversation(conversation);
        return chipView;
    }
}
