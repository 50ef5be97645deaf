/*
 * Renders one row of the group member list. setUser fills the name, avatar, blocked marker,
 * details arrow and phone line from the given User and keeps that user so getUser can report which
 * member the row shows. Both methods assert they run on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.groupInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageCellView;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInfoMemberListCell extends LinearLayout
{
    private static final Logger Log = LoggerFactory.getLogger(GroupInfoMemberListCell.class);
    private final TextView _name;
    private final UserImageCellView _avatar;
    private final View _blockedUserView;
    private final TextView _phoneView;
    private final ImageView _detailsImage;
    /**
     * Last user passed to setUser, or null before the first call.
     */
    private User _user;

    public GroupInfoMemberListCell(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        inflater.inflate(R.layout.group_info_member_list_cell, this, true);

        this._name = ((TextView)findViewById(R.id.group_info_member_list_cell_name));
        this._avatar = ((UserImageCellView)findViewById(R.id.group_info_member_list_cell_avatar));
        this._blockedUserView = findViewById(R.id.group_info_member_blocked_user_view);
        this._phoneView = ((TextView)findViewById(R.id.group_info_member_phone_view));
        this._detailsImage = ((ImageView)findViewById(R.id.group_info_member_details_image));
    }

    public void setUser(final User user)
    {
        DevUtils.AssertMainThread();

        this._user = user;
        // The current user is shown with a formatted string built from the short name. Everyone
        // else is shown by full name.
        if (this._user.isCurrentUser())
        {
            this._name.setText(getContext().getString(R.string.group_info_self, new Object[] { this._user.getShortName() }));
        }
        else
        {
            this._name.setText(user.getFullName());
        }
        this._avatar.setUser(user);

        this._blockedUserView.setVisibility(user.isBlocked() ? View.VISIBLE : View.GONE);
        // Only the current user's row hides the details arrow.
        this._detailsImage.setVisibility(user.isCurrentUser() ? View.GONE : View.VISIBLE);

        // Unregistered contacts show their phone number
        if (!user.isRegistered() && this._user.isContact())
        {
            this._phoneView.setVisibility(View.VISIBLE);
            this._phoneView.setText(this._user.getFormattedPhone());
        }
        else
        {
            // Hiding the phone line explicitly matters because the list reuses cells. Without
            // this, a row could keep a number shown for a previously bound user.
            this._phoneView.setVisibility(View.GONE);
        }
    }

    public User getUser()
    {
        DevUtils.AssertMainThread();

        return this._user;
    }
}
