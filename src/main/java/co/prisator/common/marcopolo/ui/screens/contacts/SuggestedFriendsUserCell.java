/*
 * A list row that shows a user's full name with a checkbox mirroring the row's selected state.
 * SuggestedFriendsListView calls setUser and then setSelected on each bind. getUser returns the
 * user set last, or null before the first setUser, and it asserts the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuggestedFriendsUserCell extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(SuggestedFriendsUserCell.class);
    private final TextView _nameView;
    private final CheckBox _checkbox;
    private User _user;

    public SuggestedFriendsUserCell(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children are added to this FrameLayout, and the
        // findViewById calls below rely on that.
        inflater.inflate(R.layout.suggested_friends_user_list_user_cell, this, true);

        _nameView = (TextView)findViewById(R.id.suggested_friends_user_list_user_cell_description);
        _checkbox = (CheckBox)findViewById(R.id.suggested_friends_user_list_user_cell_checkbox);
    }

    User getUser() {
        DevUtils.AssertMainThread();
        return _user;
    }

    void setUser(User user) {
        DevUtils.AssertMainThread();
        _user = user;
        // The user must be non-null, since getFullName is called on it.
        _nameView.setText(user.getFullName());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Both selected and checked are set so the checkbox shows the selection whichever state
        // its style uses.
        _checkbox.setSelected(selected);
        _checkbox.setChecked(selected);
    }
}
