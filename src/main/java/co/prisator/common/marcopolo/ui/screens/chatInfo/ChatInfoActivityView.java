/*
 * Custom LinearLayout that inflates the chat info layout, styles the host's action bar and gives
 * ChatInfoActivity its three action rows as click targets. The activity calls setUser each time
 * the models load or a block change succeeds. setUser then rewrites labels and visibilities for
 * group versus one-on-one conversations and for registered versus unregistered users.
 */
package co.prisator.common.marcopolo.ui.screens.chatInfo;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChatInfoActivityView extends LinearLayout {
    private static final Logger Log = LoggerFactory.getLogger(ChatInfoActivityView.class);

    /**
     * Kept so setUser can set the action bar title.
     */
    private final ChatInfoActivity _activity;
    private final UserImageView _avatar;
    private final TextView _nameView;
    private final View _startInfoView;
    private final TextView _startInfoTextView;
    /**
     * Wrapper whose visibility hides the whole block row; _blockUserView inside it is the click
     * target.
     */
    private final View _blockUserLayout;
    private final View _blockUserView;
    private final TextView _blockUserTextView;
    private final View _deleteChatView;
    private final TextView _deleteChatTextView;
    private final ImageView _deleteChatImage;
    private final TextView _unregisteredMsgView;

    /**
     * The activity's support action bar must already exist, since it is dereferenced here.
     * Inflating with attach true makes this LinearLayout the layout's parent, so findViewById on
     * this view finds the children.
     */
    ChatInfoActivityView(ChatInfoActivity activity) {
        super(activity);

        _activity = activity;

        Resources resources = getResources();
        activity.getSupportActionBar().setBackgroundDrawable(resources.getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(activity, true);

        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.chat_info_activity, this, true);

        _avatar = (UserImageView)this.findViewById(R.id.chat_info_activity_avatar);
        _nameView = (TextView)this.findViewById(R.id.chat_info_activity_name);

        _startInfoView = this.findViewById(R.id.chat_info_activity_start_chat);
        _startInfoTextView = (TextView)this.findViewById(R.id.chat_info_activity_start_chat_text);

        _blockUserLayout = this.findViewById(R.id.chat_info_activity_block_user_layout);
        _blockUserView = this.findViewById(R.id.chat_info_activity_block_user);
        _blockUserTextView = (TextView)this.findViewById(R.id.chat_info_activity_block_user_text);

        _deleteChatView = this.findViewById(R.id.chat_info_activity_delete_chat);
        _deleteChatTextView = (TextView)this.findViewById(R.id.chat_info_activity_delete_chat_text);
        _deleteChatImage = (ImageView)this.findViewById(R.id.chat_info_activity_delete_chat_image);

        _unregisteredMsgView = (TextView)this.findViewById(R.id.chat_info_unregistered_msg);
    }

    View getStartGroupButton() {
        return _startInfoView;
    }

    View getBlockUserButton() {
        return _blockUserView;
    }

    View getDeleteChatButton() {
        return _deleteChatView;
    }

    /**
     * Both arguments must be non-null. Each call rewrites every label and visibility it touches,
     * so repeated calls after a reload or a block change leave none of them stale.
     */
    void setUser(User user, Conversation conversation) {
        _avatar.setUser(user);
        String fullName = user.getFullName();
        String shortName = user.getShortName();
        _nameView.setText(fullName);

        // A group gets labels that name the user (talk to, remove from group) and the remove icon;
        // a one-on-one chat gets the generic start-a-group and delete labels.
        if (conversation.isGroup()) {
            Resources resources = getResources();
            _startInfoTextView.setText(resources.getString(R.string.chat_info_activity_talk_to, shortName));
            _deleteChatTextView.setText(resources.getString(R.string.chat_info_activity_remove_from_group, shortName));
            _deleteChatImage.setVisibility(View.VISIBLE);
            _deleteChatImage.setImageResource(R.drawable.ic_remove_from_group);

            // The unregistered message text is set in both branches; its visibility below
            // depends only on registration.
            if (!user.isRegistered()) {
                _unregisteredMsgView.setText(resources.getString(R.string.chat_info_unregistered_msg, shortName, CommonApplication.getEnvironment().getAppName()));
            }
        } else {
            _startInfoTextView.setText(R.string.chat_info_activity_start_a_group);
            _deleteChatTextView.setText(R.string.chat_info_activity_delete_chat);
            _deleteChatImage.setVisibility(View.VISIBLE);

            if (!user.isRegistered()) {
                _unregisteredMsgView.setText(getResources().getString(R.string.chat_info_unregistered_msg, shortName, CommonApplication.getEnvironment().getAppName()));
            }
        }

        // The block row needs both a non-null XID and registration, while an unregistered user
        // sees the message in place of the start row. For example, a registered user with a null
        // XID gets the start row visible, the block row gone and the message hidden.
        _blockUserLayout.setVisibility(user.getXID() != null && user.isRegistered() ? View.VISIBLE : View.GONE);
        _unregisteredMsgView.setVisibility(user.isRegistered() ? View.GONE : View.VISIBLE);
        _startInfoView.setVisibility(user.isRegistered() ? View.VISIBLE : View.GONE);

        // The label names the action on offer, block for an unblocked user and unblock for a
        // blocked one, matching the toggle in handleBlockUser.
        if (!user.isBlocked()) {
            _blockUserTextView.setText(R.string.chat_info_activity_block_user);
        } else{
            _blockUserTextView.setText(R.string.chat_info_activity_unblock_user);
        }

        // The title repeats the full name shown in the name field.
        _activity.getSupportActionBar().setTitle(fullName);
    }
}
