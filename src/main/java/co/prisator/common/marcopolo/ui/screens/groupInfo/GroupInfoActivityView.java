/*
 * Builds the group info screen: it sets up the host activity's action bar, inflates the layout
 * into this FrameLayout and exposes its controls through package-private getters so the activity
 * can attach its own handlers. The title flows in from the conversation into the _title property,
 * and a ViewObservable binding copies it into the EditText. Edits flow out only through
 * EditViewCommitSupport, which sees every touch via dispatchTouchEvent and reports commits to the
 * listener given to setTitleCommitListener. setConversation runs on the main thread and may be
 * called repeatedly, since it drops the previous conversation binding before making a new one.
 */
package co.prisator.common.marcopolo.ui.screens.groupInfo;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.widgets.imageviews.ConversationImageView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.EditViewCommitSupport;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInfoActivityView extends FrameLayout
{
    private static final Logger Log = LoggerFactory.getLogger(GroupInfoActivityView.class);
    private final GroupInfoActivity _activity;
    private final View _editTitleContainer;
    private final ConversationImageView _editIconContainer;
    private final GroupInfoMemberListView _membersList;
    final EditText _titleView;
    private final View _leaveButton;
    private final View _addButton;
    private final View _notificationsView;
    final ImageView _notificationsImageView;
    final SwitchCompat _notificationsSwitchView;
    private EditViewCommitSupport _titleCommitSupport;
    TitleCommitListener _titleCommitListener;
    private final ViewObservable _viewObservable;
    /**
     * Holds the title shown in the edit field. It starts null and is refilled from the
     * conversation on each update.
     */
    final Property<String> _title = new Property(null);
    /**
     * Handle from the last conversation binding, kept so the next setConversation can unbind it.
     * It is null before the first call.
     */
    private Object _conversationBinding;

    /**
     * Receives the edit field's text whenever EditViewCommitSupport reports a commit.
     */
    interface TitleCommitListener
    {
        void onTitleCommit(String paramString);
    }

    public GroupInfoActivityView(GroupInfoActivity activity)
    {
        super(activity);
        this._activity = activity;

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        actionBar.setTitle(R.string.group_info_title);

        ActivityUtils.setBackVisible(activity, true);

        // Inflating with attachToRoot true puts the layout's children under this FrameLayout, so
        // the findViewById calls below search this view's own tree.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        inflater.inflate(R.layout.group_info_activity_view, this, true);

        this._editTitleContainer = findViewById(R.id.group_info_edit_title);
        this._editIconContainer = ((ConversationImageView)findViewById(R.id.group_info_icon));
        this._membersList = ((GroupInfoMemberListView)findViewById(R.id.group_info_members_list));
        this._titleView = ((EditText)findViewById(R.id.group_info_title));
        this._leaveButton = findViewById(R.id.group_info_leave_button);
        this._addButton = findViewById(R.id.group_info_add_button);
        this._notificationsView = findViewById(R.id.group_info_activity_notifications);
        this._notificationsImageView = ((ImageView)findViewById(R.id.group_info_activity_notifications_img));
        this._notificationsSwitchView = ((SwitchCompat)findViewById(R.id.group_info_activity_notifications_switch));

        // The callback reads _titleCommitListener at commit time, so the listener can be set after
        // construction. It must be set before the first commit, because the callback calls it
        // unconditionally.
        this._titleCommitSupport = new EditViewCommitSupport(this._titleView, this._activity, new EditViewCommitSupport.OnCommitListener()
        {
            public void onCommit(String text)
            {
                _titleCommitListener.onTitleCommit(text);
            }
        });
        this._viewObservable = new ViewObservable(this);
        // Every value set on _title is written into the edit field through the ViewObservable tied
        // to this view.
        this._viewObservable.bind(this._title, new Action1<String>()
        {
            public void call(String title)
            {
                _titleView.setText(title);
            }
        });

        // The feature flag is read once, here. A later change to it does not show or hide the
        // notifications row.
        this._notificationsView.setVisibility(FeatureManager.muteGroupConversations.get().booleanValue() ? View.VISIBLE : View.GONE);
    }

    /**
     * Wraps the caller's listener so the bell icon is updated first. For example, checking the
     * switch shows ic_notifications_on and then passes true to the caller.
     */
    void setNotificationsOnCheckedChangedListener(final CompoundButton.OnCheckedChangeListener listener)
    {
        this._notificationsSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked)
            {
                int resId = isChecked ? R.drawable.ic_notifications_on : R.drawable.ic_notifications_off;
                _notificationsImageView.setImageResource(resId);

                listener.onCheckedChanged(compoundButton, isChecked);
            }
        });
    }

    GroupInfoMemberListView getMemberList()
    {
        return this._membersList;
    }

    View getEditIconButton()
    {
        return this._editIconContainer;
    }

    View getEditTitleButton()
    {
        return this._editTitleContainer;
    }

    View getTitleView()
    {
        return this._titleView;
    }

    View getLeaveButton()
    {
        return this._leaveButton;
    }

    View getAddButton()
    {
        return this._addButton;
    }

    void setConversation(final Conversation conversation)
    {
        DevUtils.AssertMainThread();

        this._editIconContainer.setConversation(conversation);
        this._membersList.setConversation(conversation);

        // Unbinding first stops updates from a previously set conversation from overwriting the
        // title and switch.
        this._viewObservable.unbind(this._conversationBinding);
        this._conversationBinding = this._viewObservable.bind(conversation.getUpdateObservable(), new Action1<Void>()
        {
            public void call(Void value)
            {
                _title.set(conversation.getTitle());
                // The switch means notifications enabled, so it is the inverse of muted. Setting
                // it here fires the checked-change listener whenever the state actually changes,
                // which updates the icon and calls the caller's listener too.
                _notificationsSwitchView.setChecked(!conversation.isMuted());
            }
        });
    }

    void setTitleCommitListener(TitleCommitListener listener)
    {
        DevUtils.AssertMainThread();

        this._titleCommitListener = listener;
    }

    /**
     * Each touch reaches the commit support first, whether or not a child later consumes it, and
     * is then dispatched normally.
     */
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        this._titleCommitSupport.handleTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }
}
