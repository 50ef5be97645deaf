/*
 * Builds the screen's layout and gives the activity narrow access to the list view. The
 * constructor inflates the layout into itself, sets up the activity's action bar, finds the invite
 * button and list, and gives the list a query built with a null filter. Later calls replace that
 * query on each search change or clear it on teardown. Selection and suggested users pass straight
 * through to the list.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.utils.ActivityUtils;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SuggestedFriendsActivityView extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(SuggestedFriendsActivityView.class);

    private final Button _inviteFriendsButton;

    SuggestedFriendsActivityView(SuggestedFriendsActivity activity) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes it the layout's root, so the child ids below can be found
        // on this view.
        inflater.inflate(R.layout.suggested_friends_activity, this, true);

        activity.getSupportActionBar().setTitle(R.string.suggested_friends_title);
        activity.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(activity, false);

        _inviteFriendsButton = (Button) findViewById(R.id.suggested_friends_invite_friends_button);
        _suggestedFriendsList = (SuggestedFriendsListView) findViewById(R.id.suggested_friends_user_list);
        // This must follow the list lookup above; the list starts with the query built from a null
        // filter.
        _suggestedFriendsList.setAllContactsQuery(getAllUsersQuery(null));
    }

    private final SuggestedFriendsListView _suggestedFriendsList;

    Button getInviteFriendsButton() {
        return _inviteFriendsButton;
    }

    SuggestedFriendsListView getSuggestedList() {
        return _suggestedFriendsList;
    }

    void addUserToSuggestedList(User user) {
        _suggestedFriendsList.addSuggestedUser(user);
    }

    Set<User> getSelectedUsers() {
        return _suggestedFriendsList.getSelected();
    }

    void filterAllContacts(String filter) {
        // Each call builds a new prepared query rather than changing the old one.
        _suggestedFriendsList.setAllContactsQuery(getAllUsersQuery(filter));
    }

    void clearQuery() {
        // Passing null removes the list's all-contacts query; the activity calls this from
        // onDestroy.
        _suggestedFriendsList.setAllContactsQuery(null);
    }

    private PreparedQuery<User> getAllUsersQuery(String filter) {
        return User.getUnregisteredContactsPreparedQuery(filter);
    }
}
