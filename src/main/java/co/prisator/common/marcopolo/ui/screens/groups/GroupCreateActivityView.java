/*
 * Content view for GroupCreateActivity. It styles the activity's action bar, turns on the back
 * affordance, inflates the group create layout into itself and exposes the member picker from that
 * layout.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupCreateActivityView extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(GroupCreateActivityView.class);

    GroupSelectUsersView _selectUsersView;

    /**
     * Takes the activity itself, not a plain Context, because it needs the support action bar. The
     * action bar is set up before any layout is inflated.
     */
    public GroupCreateActivityView(GroupCreateActivity activity) {
        super(activity);

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        actionBar.setTitle(R.string.group_create_title);

        ActivityUtils.setBackVisible(activity, true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // findViewById can find the picker. The cast fails if that ID names a different view type.
        inflater.inflate(R.layout.group_create_activity_view, this, true);
        _selectUsersView = (GroupSelectUsersView) findViewById(R.id.group_create_select_users);
    }

    public GroupSelectUsersView getSelectUsersView() {
        return _selectUsersView;
    }
}
