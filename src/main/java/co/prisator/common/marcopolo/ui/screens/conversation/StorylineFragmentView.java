/*
 * Inflates the storyline layout into itself, holds the messages list, and shows the empty-state
 * text only while the fragment's conversationEmpty property is true. The binding goes through a
 * ViewObservable created for this view.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.home.HomeFragmentView;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.ActivityUtils;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorylineFragmentView extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(HomeFragmentView.class);

    private final MessagesListView _messagesList;
    final TextView _emptyTextView;

    StorylineFragmentView(Context context, StorylineFragment storylineFragment) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this FrameLayout, and
        // the findViewById lookups below can find them.
        inflater.inflate(R.layout.storyline_fragment, this, true);

        _messagesList = (MessagesListView) findViewById(R.id.fragment_storyline_messages_list);

        _emptyTextView = (TextView) findViewById(R.id.storyline_fragment_empty_text_view);
        ViewObservable vo = new ViewObservable(this);
        vo.bind(storylineFragment.conversationEmpty, new Action1<Boolean>() {
            @Override
            public void call(Boolean conversationEmpty) {
                // GONE rather than INVISIBLE, so the hidden text takes up no layout space.
                _emptyTextView.setVisibility(conversationEmpty ? View.VISIBLE : View.GONE);
            }
        });
    }

    MessagesListView getMessagesList() {
        ActivityUtils.isMainThread();
        return _messagesList;
    }
}
