/*
 * Lets the user pick group members and passes their IDs on to GroupNameAndIconActivity. A query
 * delegate builds the contact list query from the search term, the current selection and a feature
 * flag. A selection listener logs analytics. The selection is saved as user IDs under
 * INITIAL_MEMBER_IDS and restored from there, or from the launching intent. On Next, the current
 * user is dropped and at least two other members are required. Result code 1001 from the next
 * screen is forwarded to this activity's caller, and both screens close.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.mp.GroupCreateSource;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupCreateActivity extends BaseNotificationActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(GroupCreateActivity.class);

    /**
     * Taken from _view in onCreate; both delegates and handleNext read the selection through it.
     */
    GroupSelectUsersView _selectUsersView;

    private GroupCreateActivityView _view;
    /**
     * One-shot flags, so the pick and search analytics events fire at most once per activity
     * instance.
     */
    boolean _friendPickFired;
    boolean _friendSearchFired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags are instance fields, so a recreated activity starts over and can log each
        // event again.
        _friendPickFired = false;
        _friendSearchFired = false;

        _view = new GroupCreateActivityView(this);
        setContentView(_view);

        _selectUsersView = _view.getSelectUsersView();
        _selectUsersView.setQueryDelegate(new GroupSelectUsersView.QueryDelegate() {
            @Override
            public PreparedQuery<User> updateAllUsersQuery(String searchTerm) {
                DevUtils.AssertMainThread();

                // Only the first non-empty search term is logged; clearing the box and typing
                // again logs nothing more.
                if (!_friendSearchFired && searchTerm != null && !searchTerm.isEmpty()) {
                    MPHbmx.getAnalytics().groupCreateFriendSearch();
                    _friendSearchFired = true;
                }

                // Hide section headers while searching
                _selectUsersView.getListView().setHeadersVisible(searchTerm == null || searchTerm.isEmpty());

                // The feature flag decides whether unregistered contacts can be shown. Both
                // queries also receive the current selection along with the search term.
                return FeatureManager.unregisteredInGroups.get()
                        ? User.getAllContactsPreparedQuery(searchTerm, _selectUsersView.getSelectedUsers())
                        : User.getRegisteredContactsPreparedQuery(searchTerm, _selectUsersView.getSelectedUsers());
            }

            @Override
            public PreparedQuery<User> getSuggestedUsersQuery() {
                // Suggestions exist only when unregistered contacts are allowed in groups;
                // otherwise the delegate returns null.
                if (FeatureManager.unregisteredInGroups.get()) {
                    // Passes 10L and the current selection, so the suggestions are rebuilt against
                    // whoever is already picked.
                    return User.getTopRatedUnregisteredContactsPreparedQuery(
                        10L,
                        _selectUsersView.getSelectedUsers());
                } else {
                    return null;
                }
            }
        });
        _selectUsersView.setSelectionListener(new GroupSelectUsersView.SelectionListener() {
            @Override
            public void onItemSelectionChange(User user, boolean isSelected) {
                DevUtils.AssertMainThread();

                // Only a selection counts; deselecting never triggers the event.
                if (!_friendPickFired && isSelected) {
                    MPHbmx.getAnalytics().groupCreateFriendPick();
                    _friendPickFired = true;
                }
            }
        });

        final Intent intent = getIntent();

        ArrayList<Integer> memberIDs;
        // Saved state wins over the intent extra, so a recreated screen shows the user's edits
        // rather than the caller's initial list. The key matches the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            memberIDs = savedInstanceState.getIntegerArrayList("INITIAL_MEMBER_IDS");
        } else {
            memberIDs = intent.getIntegerArrayListExtra("INITIAL_MEMBER_IDS");
        }
        // Null when neither source has the key; the list then starts with nothing preselected.
        if (memberIDs != null) {
            _selectUsersView.setInitialUsers(memberIDs);
        }

        InviteUtils.updateUnregisteredUsersInBackground();

        // Counts registered contacts in the background and logs the start event with that count.
        // GroupCreateSource.valueOf throws if the SOURCE extra is missing or names no constant.
        User.countRegisteredContacts().completeInBackground(new TaskResult<Long>() {
            @Override
            public void onResult(Long contactCount) {
                GroupCreateSource source = GroupCreateSource.valueOf(intent.getStringExtra("SOURCE"));
                MPHbmx.getAnalytics().groupCreateStart(source, contactCount.intValue());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the delegate drops the view's reference to this activity's anonymous delegate
        // before teardown.
        _view.getSelectUsersView().setQueryDelegate(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ActivityUtils.hideKeyboard(getCurrentFocus());
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only IDs are saved, not User objects; onCreate turns them back into a selection with
        // setInitialUsers.
        ArrayList<Integer> userIDs = new ArrayList<>();
        for (User user : _selectUsersView.getSelectedUsers()) {
            userIDs.add(user.getID());
        }
        outState.putIntegerArrayList("INITIAL_MEMBER_IDS", userIDs);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is prepared, and inflating appends items.
        // Clearing first keeps a single Next item.
        menu.clear();
        getMenuInflater().inflate(R.menu.next, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // The home (up) button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.next_menu_next) {
            handleNext();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GroupNameAndIconActivity sets 1001 once the group exists. Forwarding that code and its
        // data (the conversation ID) closes this screen too. Any other result, such as pressing
        // back, leaves this screen open for more edits.
        if (resultCode == 1001) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void handleNext() {
        DevUtils.AssertMainThread();

        MPHbmx.getAnalytics().groupCreateNext();

        // Works on a copy so that removing the current user does not change the view's selection.
        ArrayList<User> users = new ArrayList<>(_selectUsersView.getSelectedUsers());
        users.remove(User.currentUser());
        // Example: selecting yourself and one friend leaves 1 user after the removal, so the alert
        // is shown and nothing is started.
        if (users.size() < 2) {
            DialogBuilder.showAlert(
                getString(R.string.group_create_min_two_in_group_title),
                getString(R.string.group_create_min_two_in_group_msg));
        } else {
            ArrayList<Integer> userIDs = new ArrayList<>();
            for (User u : users) {
                userIDs.add(u.getID());
            }
            // Uses request code 0; the outcome comes back through onActivityResult.
            Intent intent = new BaseActivityLoadIntent(this, GroupNameAndIconActivity.class);
            intent.putExtra("SELECTED_USER_IDS", userIDs);
            startActivityForResult(intent, 0);
            MPAppseeAnalytics.track("FUX Success - GROUP CREATE");
        }
    }
}
