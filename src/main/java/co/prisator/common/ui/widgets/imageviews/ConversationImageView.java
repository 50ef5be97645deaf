/*
 * Conversation avatar: setConversation binds the conversation's update observable, and each update
 * picks a placeholder and a URL pair and writes them to the base view's properties, which load the
 * image. A non-group conversation without its own icon shows its first user's icon. If the current
 * conversation's high-res icon fails, onLoadFailure falls back to its preview URL alone.
 */
package co.prisator.common.ui.widgets.imageviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FrescoUtils;
import co.prisator.common.utils.UserUtils;

import rx.functions.Action1;

import java.util.List;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This View is the icon or avatar for the Conversation.
 **/
public class ConversationImageView extends BaseImageView {

    private static final Logger Log = LoggerFactory.getLogger(ConversationImageView.class);

    private Object _conversationBinding;
    /**
     * Kept for onLoadFailure, which compares the failed URL with this conversation's icon URL.
     */
    private volatile Conversation _conversation;

    public ConversationImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationImageView(final Context context) {
        this(context, null);
    }

    public void setConversation(final Conversation conversation) {
        DevUtils.AssertMainThread();
        _conversation = conversation;

        // The previous binding is dropped first, so a reused view follows only the new
        // conversation; a null conversation stops here with the last placeholder and URLs still
        // set.
        _viewObservable.unbind(_conversationBinding);

        if (conversation == null) {
            return;
        }

        _conversationBinding = _viewObservable.bind(conversation.getUpdateObservable(), new Action1<Void>() {
            @Override
            public void call(final Void aVoid) {
                DevUtils.AssertMainThread();

                final Bitmap placeholderBitmap;
                if (conversation.getIconPreviewURL() == null) {
                    // A generated avatar is used only while there is no preview URL; otherwise
                    // null, which the base handler ignores.
                    placeholderBitmap = UserUtils.getUserAvatarForConversation(_context, conversation, isCircular());
                } else {
                    placeholderBitmap = null;
                }
                _iconPlaceholder.set(placeholderBitmap);

                final String lowResUrl;
                final String highResUrl;
                if (conversation.getIconURL() == null && !conversation.isGroup()) {
                    final List<User> users = conversation.getUsers();
                    if (users.isEmpty()) {
                        lowResUrl = conversation.getIconPreviewURL();
                        highResUrl = conversation.getIconURL();
                    } else {
                        final User user = users.get(0);
                        // The user's icon goes in as high-res with no low-res, and the early
                        // return skips the preview generation below.
                        _iconUrls.set(new Pair<String, String>(null, user.getIconURL()));
                        return;
                    }
                } else {
                    lowResUrl = conversation.getIconPreviewURL();
                    highResUrl = conversation.getIconURL();
                }

                _iconUrls.set(new Pair<>(lowResUrl, highResUrl));

                if (conversation.getIconPreviewURL() == null && conversation.getIconID() != null) {
                    // The conversation has an icon but no preview, so generate the preview image.
                    FrescoUtils.createIconPreviewImage(getContext(), conversation);
                }
            }
        });
    }

    @Override
    protected void onLoadFailure(final String highResUrl) {
        final Conversation conversation = _conversation;
        // Example: the pair (p, h) fails and h equals the icon URL, so (p, null) is set and p
        // loads alone; if that fails too, the passed URL is null and nothing more is set.
        if (highResUrl != null && conversation != null && highResUrl.equals(conversation.getIconURL())) {
            _iconUrls.set(new Pair<String, String>(conversation.getIconPreviewURL(), null));
        }
    }
}
