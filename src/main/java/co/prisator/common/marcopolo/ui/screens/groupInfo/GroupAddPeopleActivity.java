/*
 * Lets the user pick contacts to add to an existing conversation, then returns the conversation
 * id, plus the ids of any unregistered users added, to the caller as an activity result. onCreate
 * builds the view and wires a query delegate that feeds the selection list. It also loads the
 * conversation asynchronously, using the id from the start intent. handleNext adds the users on a
 * background task and finishes on the main thread. _conversation stays null until the load
 * completes, so Done does nothing before then. The delegate is detached in onDestroy.
 */
package co.prisator.common.marcopolo.ui.screens.groupInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupSelectUsersView;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupAddPeopleActivity extends BaseNotificationActionBarActivity {


    private static final Logger Log = LoggerFactory.getLogger(GroupAddPeopleActivity.class);
    /**
     * These extra keys and the 1001 result code must match the same constants in
     * GroupInfoActivity, which reads them in its onActivityResult.
     */
    final private static String RESULT_OK_SHOW_CONVERSATION_ID_EXTRA = "RESULT_OK_SHOW_CONVERSATION_ID";
    final private static String ADD_TO_GROUP_UNREGISTERED_USER_IDS = "ADD_TO_GROUP_UNREGISTERED_USER_IDS";
    final private static int RESULT_OK_SHOW_CONVERSATION = 1001;

    GroupSelectUsersView _selectUsersView;

    /**
     * Null until the queryById callback in onCreate runs on the main thread, and handleNext checks
     * it before use.
     */
    Conversation _conversation;
    private GroupAddPeopleActivityView _view;

    /**
     * The conversation travels as its integer id under CONVERSATION_ID, and onCreate reads it back
     * with -1 as the default.
     */
    public static Intent buildStartIntent(Activity activity, Conversation conversation) {
        final Intent intent = new BaseActivityLoadIntent(activity, GroupAddPeopleActivity.class);
        intent.putExtra("CONVERSATION_ID", conversation.getID());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _view = new GroupAddPeopleActivityView(this);
        setContentView(_view);
        _selectUsersView = _view.getSelectUsersView();

        _selectUsersView.setQueryDelegate(new GroupSelectUsersView.QueryDelegate() {
            @Override
            public PreparedQuery<User> updateAllUsersQuery(final String constraint) {
                // Section headers are shown only while the search constraint is null or empty, so
                // typing any text hides them.
                _selectUsersView.getListView().setHeadersVisible(constraint == null || constraint.isEmpty());
                // With the unregisteredInGroups feature on, search covers all contacts, otherwise
                // only registered ones; both queries are given the current selection.
                if (FeatureManager.unregisteredInGroups.get()) {
                    return User.getAllContactsPreparedQuery(constraint, _selectUsersView.getSelectedUsers());
                } else {
                    return User.getRegisteredContactsPreparedQuery(constraint, _selectUsersView.getSelectedUsers());
                }
            }

            @Override
            public PreparedQuery<User> getSuggestedUsersQuery() {
                // Suggestions are at most 10 top-rated unregistered contacts, and null is returned
                // when the feature is off.
                if (FeatureManager.unregisteredInGroups.get()) {
                    return User.getTopRatedUnregisteredContactsPreparedQuery(10L, _selectUsersView.getSelectedUsers());
                } else {
                    return null;
                }
            }
        });

        Conversation.queryById(getIntent().getIntExtra("CONVERSATION_ID", -1))
                .completeOnMain(new TaskResult<Conversation>() {
                    @Override
                    public void onResult(Conversation conversation) {
                        _conversation = conversation;
                        _selectUsersView.setConversation(_conversation);
                    }
                });

        InviteUtils.updateUnregisteredUsersInBackground();
    }

    @Override
    public void onDestroy() {
        // Clearing the delegate drops the selection view's hold on the anonymous class, which
        // refers back to this activity.
        _view.getSelectUsersView().setQueryDelegate(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard before pausing, using whichever view currently has focus.
        ActivityUtils.hideKeyboard(getCurrentFocus());
        super.onPause();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated menu preparations from stacking duplicate Done items.
        menu.clear();
        getMenuInflater().inflate(R.menu.done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        int id = item.getItemId();
        // The home arrow acts like back, so both paths set the same result.
        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (id == R.id.done_menu_done) {
            handleNext();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        // Backing out still reports the conversation id with no unregistered ids, so the caller
        // sees it like a Done with nothing added.
        configureActivityResultToShowConversation(_conversation != null ? _conversation.getID()
                : getIntent().getIntExtra("CONVERSATION_ID", -1), null);
        super.onBackPressed();
    }


    private void handleNext() {
        DevUtils.AssertMainThread();
        // Does nothing until the conversation has loaded.
        if (_conversation != null) {
            final Set<User> selectedUsers = _selectUsersView.getSelectedUsers();
            if (!selectedUsers.isEmpty()) {
                Log.info("adding " + selectedUsers.size() + " users to conv " + _conversation.getXID());
                // Captured in a final local so the background task and its callback both use this
                // conversation even if the field changes.
                final Conversation conversation = _conversation;

                new Task<ArrayList<Integer>>() {
                    @Override
                    public ArrayList<Integer> access() {
                        // The set is copied to a list on the worker thread, and addUsers is
                        // awaited, so the loop below runs only after the users are added.
                        final ArrayList<User> list = new ArrayList<User>(selectedUsers);
                        conversation.addUsers(list, true).await();

                        ArrayList<Integer> userIds = new ArrayList<Integer>();
                        // For example, if three users are selected and one is unregistered, the
                        // result is a one-element list with that user's id.
                        for (User user : list) {
                            // Collect unregistered users for inviting later.
                            if (!user.isRegistered()) {
                                userIds.add(user.getID());
                            }
                        }

                        return userIds;
                    }
                }.submit().completeOnMain(new TaskResult<ArrayList<Integer>>() {
                    @Override
                    public void onResult(ArrayList<Integer> unregisteredUserIds) {
                        // The task may complete after the activity is gone, and then setting a
                        // result and finishing are skipped.
                        if (!isActivityDestroyed()) {
                            configureActivityResultToShowConversation(conversation.getID(), unregisteredUserIds);
                            finish();
                        }
                    }
                });
            } else {
                // With nothing selected, it finishes at once with only the conversation id.
                configureActivityResultToShowConversation(_conversation.getID(), null);
                finish();
            }
        }
    }

    /**
     * Extras are written into this activity's own start intent, which is returned as result data,
     * so the CONVERSATION_ID from the start goes back too. The unregistered ids extra is added
     * only when the list is non-empty, which the caller's hasExtra check relies on.
     */
    final void configureActivityResultToShowConversation(int conversationId,
                                                         ArrayList<Integer> unregisteredUserIds) {
        final Intent intent = getIntent();
        intent.putExtra(RESULT_OK_SHOW_CONVERSATION_ID_EXTRA, conversationId);
        if (unregisteredUserIds != null && unregisteredUserIds.size() > 0) {
            intent.putExtra(ADD_TO_GROUP_UNREGISTERED_USER_IDS, unregisteredUserIds);
        }
        setResult(RESULT_OK_SHOW_CONVERSATION, intent);
    }
}
