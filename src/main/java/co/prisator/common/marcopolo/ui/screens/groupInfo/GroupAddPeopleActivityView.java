/*
 * Root view for the add-people screen: its constructor sets up the host activity's action bar and
 * back arrow, then inflates the layout into this FrameLayout and looks up the embedded
 * user-selection view, which the activity gets through the getter.
 */
package co.prisator.common.marcopolo.ui.screens.groupInfo;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.groups.GroupSelectUsersView;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupAddPeopleActivityView extends FrameLayout {


    private static final Logger Log = LoggerFactory.getLogger(GroupAddPeopleActivityView.class);

    GroupSelectUsersView _selectUsersView;

    public GroupAddPeopleActivityView(GroupAddPeopleActivity activity) {
        super(activity);

        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        actionBar.setTitle(R.string.group_info_add_people);
        ActivityUtils.setBackVisible(activity, true);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true for attachToRoot makes this frame the parent, so the findViewById below
        // searches the inflated children.
        inflater.inflate(R.layout.group_add_people_activity_view, this, true);
        // This lookup must follow inflation, because before it there are no children to find.
        _selectUsersView = (GroupSelectUsersView) findViewById(R.id.group_add_people_select_users);
    }

    public GroupSelectUsersView getSelectUsersView() {
        return _selectUsersView;
    }
}
