/*
 * Drives a screen that proposes unregistered contacts to invite by text message and then sends the
 * invites. On creation, a background task loads the top-rated unregistered contacts into the
 * suggested section. A search field can swap that section for a filtered list of all unregistered
 * contacts. Selection changes, list drags and deselections are tallied in fields and passed to
 * every analytics call. The invite button, the Next menu item and the back key all cap the
 * selection by contact quality, then either send invites or ask whether to skip, and both outcomes
 * leave through finishActivity.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.AddressBookLogger;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.onboardingPlayer.OnboardingPlayerActivity;
import co.prisator.common.models.Invite;
import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.widgets.ActionBarSearchView;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.stmt.PreparedQuery;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuggestedFriendsActivity extends BaseNotificationActionBarActivity {
    static final Logger Log = LoggerFactory.getLogger(SuggestedFriendsActivity.class);
    /**
     * These are analytics tallies. _numUnselected counts deselect clicks, so a user deselected
     * twice counts twice. _initiallySelected is the size of the loaded suggestion list. The two
     * flags record whether the user ever dragged the list or deselected anyone. They are only ever
     * reported and never steer behaviour.
     */
    int _numUnselected;
    int _initiallySelected;
    boolean _userScrolled;
    boolean _userUnselected;

    SuggestedFriendsActivityView _view;
    ActionBarSearchView _search;

    /**
     * handleCancel runs this only after the user confirms skipping, so callers put their cancel
     * analytics and finishActivity here.
     */
    interface CancelCallback {
        void canceled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MPCommonAnalytics.getInstance().suggestedFriendsShow();
        _view = new SuggestedFriendsActivityView(this);
        setContentView(_view);
        _search = new ActionBarSearchView(this);

        // Each change of the search text rebuilds the all-contacts query with that text. A null or
        // empty text counts as no search and brings the headers and suggested section back.
        new ViewObservable(_view).bind(_search.text, new Action1<String>() {
            @Override
            public void call(String text) {
                boolean searchActive = text != null && !text.isEmpty();
                SuggestedFriendsListView sfllv = _view.getSuggestedList();
                sfllv.setHeadersVisible(!searchActive);
                sfllv.setSuggestedVisible(!searchActive);
                _view.filterAllContacts(text);
            }
        });


        _view.getSuggestedList().setClickListener(new SuggestedFriendsListView.ClickListener() {
            @Override
            public void onUserClicked(User user, boolean selected) {
                // The title and button counts are read back from the view's selected set, not from
                // these tallies.
                updateSelectionCounts();
                if (!selected) {
                    _numUnselected++;
                    _userUnselected = true;
                    Log.info("Deselect " + user.getPhone() + " searchActive=" + _search.hasText());
                } else {
                    Log.info("Select " + user.getPhone() + " searchActive=" + _search.hasText());
                }
            }

            @Override
            public void onPreviewButtonClicked() {
                DialogBuilder.showAlert(SuggestedFriendsActivity.this.getString(R.string.add_contacts_invite_message_title),
                        InviteUtils.getDefaultServerInviteMessage(SuggestedFriendsActivity.this));
            }
        });

        _view.getSuggestedList().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a finger drag sets the flag. It is never reset, so one drag marks the whole
                // session.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    _userScrolled = true;
                }
            }
        });

        _view.getInviteFriendsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first so a second tap cannot send the batch twice.
                // handleInviteSuggested turns it back on only when nothing is selected, the one
                // path where the screen stays open.
                _view.getInviteFriendsButton().setEnabled(false);

                Set<User> users = _view.getSelectedUsers();
                // The cap is applied here only so the analytics report the same count that
                // handleInviteSuggested will send.
                Set<User> finalInvitedUsers = limitMaxUsersBasedOnQuality(users, MPHbmx.getUserManager().getClientInviteHardCap());
                MPCommonAnalytics.getInstance().suggestedFriendsInviteClicked(finalInvitedUsers.size(), _userScrolled, _userUnselected, _initiallySelected, _numUnselected);
                handleInviteSuggested();
            }
        });
        updateLists();
    }

    @Override
    public void onDestroy() {
        // Drops the list's all-contacts query before the activity is torn down.
        _view.clearQuery();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The capped size is captured once as a final local, so the cancel callback, which runs
        // later from the dialog, reports the same count as the back event.
        final int size = limitMaxUsersBasedOnQuality(_view.getSelectedUsers(), MPHbmx.getUserManager().getClientInviteHardCap()).size();
        MPCommonAnalytics.getInstance().suggestedFriendsBackPressed(size, _userScrolled, _userUnselected, _initiallySelected, _numUnselected);
        handleCancel(new CancelCallback() {
            @Override
            public void canceled() {
                MPCommonAnalytics.getInstance().suggestedFriendsCanceled(size, _userScrolled, _userUnselected, _initiallySelected, _numUnselected);
                finishActivity();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare; without the clear, each inflate would add another
        // copy of the items. While the search field shows, the menu stays empty and the invite
        // button keeps the GONE state set when search was opened.
        menu.clear();

        if (!_search.isShowing()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.suggested_friends, menu);

            _view.getInviteFriendsButton().setVisibility(View.VISIBLE);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.suggested_friends_menu_search) {
            _view.getInviteFriendsButton().setVisibility(View.GONE);
            _search.show();
        } else if (itemId == R.id.suggested_friends_menu_next) {
            // Follows the same path as the invite button: block double submission, then either
            // invite or offer to skip.
            _view.getInviteFriendsButton().setEnabled(false);

            Set<User> users = _view.getSelectedUsers();
            Set<User> finalInvitedUsers = limitMaxUsersBasedOnQuality(users, MPHbmx.getUserManager().getClientInviteHardCap());
            MPHbmx.getUserManager().getInviteSuggestedFriendsCap();
            MPCommonAnalytics.getInstance().suggestedFriendsNextClicked(finalInvitedUsers.size(), _userScrolled, _userUnselected, _initiallySelected, _numUnselected);
            handleInviteSuggested();
        }

        return super.onOptionsItemSelected(item);
    }

    final void updateSelectionCounts() {
        Set<User> users = _view.getSelectedUsers();
        int size = users.size();
        ActionBar ab = getSupportActionBar();
        // The same selected-set size feeds both the action bar text and the invite button label,
        // so the two always show one number.
        ab.setTitle(getString(R.string.suggested_friends_title_with_count, size));

        Button inviteButton = _view.getInviteFriendsButton();
        inviteButton.setText(getString(R.string.suggested_friends_invite_friends_w_count, size));
    }

    private void updateLists() {
        Log.info("updating based on contacts");
        showProgress(R.string.add_contacts_checking);
        // Runs off the main thread. It blocks until the unregistered-user update has finished,
        // then queries at most getInviteSuggestedFriendsCap top-rated unregistered contacts. The
        // list is handed back on the main thread, where views may be touched.
        new Task<List<User>>("Populate Suggested Friends") {
            @Override
            public List<User> access() {
                InviteUtils.waitForUpdateUnregisteredUsers();
                PreparedQuery<User> query = User.getTopRatedUnregisteredContactsPreparedQuery(MPHbmx.getUserManager().getInviteSuggestedFriendsCap());
                return User.runQuery(query).get();
            }
        }.submit().completeOnMain(new TaskResult<List<User>>() {
            @Override
            public void onResult(List<User> list) {
                // Recorded before the users are added, so analytics compare later actions against
                // the full loaded count.
                _initiallySelected = list.size();
                for (User user : list) {
                    _view.addUserToSuggestedList(user);
                }

                // Refreshed after all users are added so the counts cover the whole batch, then
                // the progress shown by updateLists is hidden.
                updateSelectionCounts();

                hideProgress();
            }
        });
    }


    /**
     * Sends invites for the capped selection; with nothing selected, it offers to skip instead.
     */
    final void handleInviteSuggested() {
        Set<User>  users = _view.getSelectedUsers();
        Set<User> finalInvitedUsers = limitMaxUsersBasedOnQuality(users, MPHbmx.getUserManager().getClientInviteHardCap());

        Log.info("Invited suggested userCount=" + finalInvitedUsers.size() + " searchActive=" + _search.hasText());
        for (User user : finalInvitedUsers) {
            Log.info("inviting " + user.getFullName() + " - " + user.getPhone());
            AddressBookLogger.logContactInfo("contact-info-selected:", user,
                    CommonApplication.getInstance().getApplicationContext());
        }

        // With nothing selected, no invite is sent. The skip prompt appears and the button is
        // enabled again at once, so the user can still pick contacts if they decline.
        if(finalInvitedUsers.size() == 0){
            handleCancel(new CancelCallback() {
                @Override
                public void canceled() {
                    MPCommonAnalytics.getInstance().suggestedFriendsCanceled(0, _userScrolled, _userUnselected, _initiallySelected, _numUnselected);
                    finishActivity();
                }
            });
            _view.getInviteFriendsButton().setEnabled(true);
        }else {
            MPCommonAnalytics.getInstance().suggestedFriendsInviteSuggested(finalInvitedUsers.size(), _userScrolled, _userUnselected, _initiallySelected, _numUnselected);
            InviteUtils.sendClientSmsInvites(
                    new ArrayList<>(finalInvitedUsers), InviteSource.SELECT_FRIENDS, InviteBatch.SUGGESTED_CLIENT, null, Invite.InviteUrlType.PROVIDED_BY_SERVER, null);

            AddressBookLogger.logAddressBook();

            String textToDisplay;
            // One invite uses the singular message; any other count is formatted into the plural
            // one.
            if (finalInvitedUsers.size() == 1) {
                textToDisplay = getString(R.string.invite_toast_single);
            } else {
                textToDisplay = getString(R.string.invite_toast, finalInvitedUsers.size());
            }
            // The toast uses the application context because finishActivity closes this screen
            // straight after.
            Toast.makeText(CommonApplication.getInstance(), textToDisplay, Toast.LENGTH_LONG).show();

            finishActivity();
        }
    }

    private void handleCancel(final CancelCallback callback) {
        // The first listener does nothing, so that answer only closes the prompt and keeps the
        // screen. The second stores SKIPPED_SIGNUP_SUGGESTIONS as true before running the
        // callback.
        DialogBuilder.showConfirm(getString(R.string.suggested_friends_skip_prompt, CommonApplication.getEnvironment().getAppName()),
                getString(R.string.suggested_friends_skip_prompt_yes), getString(R.string.suggested_friends_skip_prompt_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.getInstance().setBoolean("SKIPPED_SIGNUP_SUGGESTIONS", true);
                        callback.canceled();
                    }
                });
    }

    // Keeps only the highest-quality contacts when the selection exceeds the cap.
    final Set<User> limitMaxUsersBasedOnQuality(Set<User> users, int maxUsers) {
        // Users are sorted by contact quality, highest first, and the first maxUsers are kept. For
        // example, five selected with qualities 9, 2, 7, 5 and 1 and a cap of 3 keep 9, 7 and 5. A
        // set at or under the cap is returned as the same object. Collections.sort is stable, so
        // equal qualities keep the input set's iteration order where the cut falls between them.
        if (users.size() > maxUsers) {
            LinkedList<User> usersList = new LinkedList<>(users);
            Collections.sort(usersList, new Comparator<User>() {
                public int compare(User lhs, User rhs) {
                    return rhs.getContactQuality() - lhs.getContactQuality();
                }
            });
            users = new HashSet<>(usersList.subList(0, maxUsers));
        }
        return users;
    }

    final void finishActivity() {
        // Moves on to either the onboarding player or the flow's home activity, then sets
        // RESULT_OK and finishes. Every exit, invite or skip, therefore reports success.
        if (OnboardingPlayerActivity.experienceEnabled()) {
            startActivity(OnboardingPlayerActivity.buildStartIntent(this, null, OnboardingPlayerActivity.Location.LOGIN));
        } else {
            Intent intent = new Intent(this, getFlow().getHomeActivity());
            startActivity(intent);
        }
        setResult(RESULT_OK);
        finish();
    }
}
