package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Second step of group creation: the group name field above the carousel of stock tiles. The
 * activity fills the carousel and reads the name and the selected tile when Done is tapped.
 */
public class GroupNameAndIconActivityView extends LinearLayout {
    private static final Logger Log = LoggerFactory.getLogger(GroupNameAndIconActivityView.class);

    private final EditText _nameEditor;
    private final GroupNameAndIconCarouselView _carousel;

    public GroupNameAndIconActivityView(GroupNameAndIconActivity activity) {
        super(activity);
        setOrientation(VERTICAL);

        ActionBar actionBar = activity.getSupportActionBar();
        // The action bar comes from the activity, so this view must be built after the activity's
        // onCreate has set it up.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        actionBar.setTitle(R.string.group_name_and_icon_title);

        ActivityUtils.setBackVisible(activity, true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The carousel is built from the layout with the activity as its context, which it needs
        // for its fragment manager.
        inflater.inflate(R.layout.group_name_and_icon_activity_view, this, true);
        _nameEditor = (EditText) findViewById(R.id.group_name_and_icon_name);
        _carousel = (GroupNameAndIconCarouselView) findViewById(R.id.group_name_and_icon_carousel);
    }

    public GroupNameAndIconCarouselView getCarousel() {
        return _carousel;
    }

    public EditText getNameEditor() {
        return _nameEditor;
    }
}
