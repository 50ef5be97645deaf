/*
 * Chip for a Conversation: a circular ConversationImageView with animation off sits in the image
 * container, and setConversation hands the conversation to it and writes the full title as text.
 */
package co.prisator.common.ui.widgets.chips;

import android.content.Context;

import co.prisator.common.models.Conversation;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.widgets.imageviews.ConversationImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationChipView extends ChipView {

    private static final Logger Log = LoggerFactory.getLogger(ConversationChipView.class);

    private final ConversationImageView _imageView;

    public ConversationChipView(final Context context, final ViewObservable viewObservable) {
        super(context);

        _imageView = new ConversationImageView(getContext());
        _imageView.setAnimationEnabled(false);
        _imageView.setRoundAsCircle(true);
        setImageView(_imageView);
        // Set before any setConversation call, because setViewObservable calls unbindAll on the
        // observable it replaces.
        _imageView.setViewObservable(viewObservable);
    }

    public void setConversation(final Conversation conversation) {
        _imageView.setConversation(conversation);

        if(conversation != null) {
            getTextView().setText(conversation.buildFullTitle(getContext(), false));
        }

        // A null conversation keeps the old title and hides the image container.
        setImageVisible(conversation != null);
    }
}
