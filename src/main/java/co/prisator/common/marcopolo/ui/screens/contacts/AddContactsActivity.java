/*
 * Runs the add-friends screen, which lists pending invites, registered contacts, suggested
 * contacts and unregistered contacts, and lets the user remind, add or invite them one at a time
 * or all at once. It also shows share-via buttons for several messenger apps. onCreate builds the
 * view, routes list clicks to the handle methods and binds the search text to updateQueries. It
 * also starts queries whose results arrive on the main thread and fill three member collections.
 * After each collection changes, the new data is passed to the list view and the user DAO is told
 * to notify changes. onDestroy sets the list's queries to null.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.widgets.ActionBarSearchView;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.MessengerInviteUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.RecruitingLocation;
import co.prisator.hbmx.mp.ShareLinkResponse;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsActivity extends BaseNotificationActionBarActivity {

    static final Logger Log = LoggerFactory.getLogger(AddContactsActivity.class);

    /**
     * True when at least one of the five messenger share targets reports its app installed;
     * computed once in onCreate and read by updateInviteViaVisibility together with the search
     * state.
     */
    private boolean _anyMessengersInstalled;

    private ActionBarSearchView _search;
    AddContactsActivityView _view;

    /**
     * Filled once from the onCreate query that pairs non-contact users with group conversations;
     * handleAddUser reads it only to log the group's ID.
     */
    final HashMap<User, Conversation> _nonContactConversationMap = new HashMap<>();
    /**
     * Starts as the queried registered contacts in 1:1 conversations and grows as the user adds
     * one contact or all of them; the same list instance is handed to the view after every change,
     * and nothing removes entries or checks for duplicates.
     */
    final ArrayList<User> _usersIn1On1Conversations = new ArrayList<>();
    /**
     * Holds users with pending invites, plus users invited individually during this visit to the
     * screen.
     */
    final ArrayList<User> _usersWithHighPriorityConversations = new ArrayList<>();

    /******************************************************
     *
     * Activity Lifecycle
     *
     ******************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view must exist before the click listener, search binding and messenger rows below
        // can reach its children through _view.
        _view = new AddContactsActivityView(this);
        setContentView(_view);

        // Configure List
        _view.getUsersList().setClickListener(new AddContactsUserListView.ClickListener() {
            @Override
            public void onPendingUserClicked(User user) {
                handlePendingUser(user);
            }

            @Override
            public void onRegisteredUserClicked(User user) {
                handleAddUser(user);
            }

            @Override
            public void onSuggestedUnregisteredUserClicked(User user) {
                handleInviteUser(user, InviteBatch.INDIVIDUAL_SUGGESTED);
            }

            @Override
            public void onUnregisteredUserClicked(User user) {
                handleInviteUser(user, InviteBatch.INDIVIDUAL);
            }

            @Override
            public void onRegisteredUserHeaderAddAllClicked() {
                handleAddAllUsers();
            }

            @Override
            public void onUnregisteredUserHeaderInviteAllClicked() {
                handleInviteAllUsers();
            }

            @Override
            public void onUnregisteredUserHeaderShowMessageClicked() {
                handleShowInviteMessage();
            }
        });

        // Configure Search
        _search = new ActionBarSearchView(this);
        // Every value the search text emits reruns updateQueries, so the list's queries follow the
        // typed text and the search's open or closed state.
        new ViewObservable(_view).bind(_search.text, new Action1<String>() {
            @Override
            public void call(String s) {
                updateQueries(s);
            }
        });

        MPCommonAnalytics.getInstance().addFriendsShow();
        MPAppseeAnalytics.track("Reinvite - ADD FRIENDS START");

        // Get non-contact conversations
        User.queryMostRecentlyModifiedGroupsForNonContactUsers().completeOnMain(new TaskResult<Map<User, Conversation>>() {
            @Override
            public void onResult(Map<User, Conversation> conversationMap) {
                // putAll merges into the final map instead of replacing it; the user DAO change
                // notice follows, as in the two Updated helpers, after the list receives the map.
                _nonContactConversationMap.putAll(conversationMap);
                _view.getUsersList().setNonContactConversations(_nonContactConversationMap);
                CommonDaoManager.getInstance().getUserDao().notifyChanges();
            }
        });

        // Get users in 1:1 conversations
        User.runQuery(User.getRegisteredContactsIn1On1ConversationsPreparedQuery(null)).completeOnMain(new TaskResult<List<User>>() {
            @Override
            public void onResult(List<User> users) {
                // Results are delivered through completeOnMain, so this list is mutated on the
                // main thread, the same thread as the click handlers that also append to it.
                _usersIn1On1Conversations.addAll(users);
                usersIn1On1ConversationsUpdated();
            }
        });

        // Get pending invites
        User.runQuery(User.getPendingInvitesPreparedQuery(null)).completeOnMain(new TaskResult<List<User>>() {
            @Override
            public void onResult(List<User> users) {
                // Pending invites found at start go into the same list that individual invites
                // later extend.
                _usersWithHighPriorityConversations.addAll(users);
                usersWithHighPriorityConversationsUpdated();
            }
        });

        // Suggested Invite Friends
        long cap = MPHbmx.getUserManager().getInviteSuggestedFriendsCap();
        // The suggested query is set only here and is limited by the user manager's cap;
        // updateQueries never replaces it and only toggles whether suggestions are visible.
        _view.getUsersList().setSuggestedQuery(User.getTopRatedUnregisteredContactsPreparedQuery(cap));

        // Update unregistered users in the background
        InviteUtils.updateUnregisteredUsersInBackground();

        // Invite Via
        {
            // Each block gives a messenger row a builder that turns the message in the server's
            // ShareLinkResponse into that app's share intent, then folds the row's installed check
            // into _anyMessengersInstalled.
            _view.getInviteViaFbm().configure(this, new MessengerView.IntentBuilder() {
                @Override
                public Intent buildIntent(ShareLinkResponse response) {
                    return MessengerInviteUtils.getFbmInviteIntent(response.getMessage());
                }
            });
            // The first check assigns and the later ones OR in; for example, with only WhatsApp
            // installed the flag becomes false, then true, and stays true through the remaining
            // checks.
            _anyMessengersInstalled = _view.getInviteViaFbm().isMessengerInstalled();
        }
        {
            _view.getInviteViaWhatsApp().configure(this, new MessengerView.IntentBuilder() {
                @Override
                public Intent buildIntent(ShareLinkResponse response) {
                    return MessengerInviteUtils.getWhatsAppInviteIntent(response.getMessage());
                }
            });
            _anyMessengersInstalled |= _view.getInviteViaWhatsApp().isMessengerInstalled();
        }
        {
            _view.getInviteViaGmail().configure(this, new MessengerView.IntentBuilder() {
                @Override
                public Intent buildIntent(ShareLinkResponse response) {
                    return MessengerInviteUtils.getGmailInviteIntent(response.getMessage());
                }
            });
            _anyMessengersInstalled |= _view.getInviteViaGmail().isMessengerInstalled();
        }
        {
            _view.getInviteViaHangouts().configure(this, new MessengerView.IntentBuilder() {
                @Override
                public Intent buildIntent(ShareLinkResponse response) {
                    return MessengerInviteUtils.getHangoutsInviteIntent(response.getMessage());
                }
            });
            _anyMessengersInstalled |= _view.getInviteViaHangouts().isMessengerInstalled();
        }
        {
            _view.getInviteViaKik().configure(this, new MessengerView.IntentBuilder() {
                @Override
                public Intent buildIntent(ShareLinkResponse response) {
                    return MessengerInviteUtils.getKikInviteIntent(response.getMessage());
                }
            });
            _anyMessengersInstalled |= _view.getInviteViaKik().isMessengerInstalled();
        }
        // _search was created above, so its showing state can already be read here.
        updateInviteViaVisibility();

        // Join the ADD_CONTACTS experiment recruiting location
        new Task<Void>() {
            @Override
            public Void access() {
                Log.info("RecruitingLocation.ADD_CONTACTS experiment join - calling");
                // A non-null return from join is treated as failure and only logged; the
                // join-experiment analytics event fires only when join returns null.
                if (MPHbmx.experimentManager().join(RecruitingLocation.ADD_CONTACTS) != null) {
                    Log.info("RecruitingLocation.ADD_CONTACTS experiment join - call failed");
                } else {
                    MPCommonAnalytics.getInstance().joinExperiment();
                }
                return null;
            }
        }.submit();
    }

    @Override
    public void onDestroy() {
        // Each of the four list queries is set to null before the superclass tears the activity
        // down; the suggested one was set in onCreate and the rest in updateQueries.
        AddContactsUserListView usersList = _view.getUsersList();
        usersList.setPendingQuery(null);
        usersList.setSuggestedQuery(null);
        usersList.setRegisteredQuery(null);
        usersList.setUnregisteredQuery(null);
        super.onDestroy();
    }

    /******************************************************
     *
     * Options Menu
     *
     ******************************************************/

    @Override
    protected void onPause() {
        // Hides the soft keyboard for whichever view has focus, such as the search field, before
        // the screen pauses.
        ActivityUtils.hideKeyboard(getCurrentFocus());
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each prepare, and the menu items are inflated only while search
        // is closed, so the search item is absent while search is open. Invite-via visibility is
        // also recomputed on every prepare.
        menu.clear();
        if (!_search.isShowing()) {
            getMenuInflater().inflate(R.menu.add_contacts, menu);
        }
        updateInviteViaVisibility();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (itemId == R.id.add_contacts_menu_search) {
            _search.show();
        }

        // The short-circuit means super runs only when the item was not handled as home; the
        // search item leaves result false, so super still sees it.
        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled, and super is not called for other codes. Any result
        // other than cancelled is passed back to this activity's caller, and the screen finishes.
        if (requestCode == 1) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode != Activity.RESULT_CANCELED) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /******************************************************
     *
     * Methods
     *
     ******************************************************/

    final void updateQueries(String query) {
        // The pending and unregistered queries always take the text, which may be null. With
        // search open and non-empty text such as "an", registered contacts are searched by that
        // text and headers and suggestions are hidden. With search closed or text empty, the list
        // shows registered contacts not in 1:1 conversations, unfiltered, with headers and
        // suggestions shown.
        AddContactsUserListView usersList = _view.getUsersList();
        usersList.setPendingQuery(User.getPendingInvitesPreparedQuery(query));

        if (_search.isShowing() && query != null && !query.isEmpty()) {
            usersList.setRegisteredQuery(User.getRegisteredContactsPreparedQuery(query));
            usersList.showHeaders(false);
            usersList.setSuggestionsVisible(false);

        } else {
            usersList.setRegisteredQuery(User.getRegisteredContactsNotIn1On1ConversationsPreparedQuery(null));
            usersList.showHeaders(true);
            usersList.setSuggestionsVisible(true);
        }
        usersList.setUnregisteredQuery(User.getUnregisteredContactsPreparedQuery(query));
    }

    /**
     * The reinvite uses the REINVITE_CLIENT batch and runs inside a submitted task, where await
     * holds that task until the send finishes. No list update or toast follows, unlike
     * handleInviteUser.
     */
    final void handlePendingUser(final User user) {
        MPAppseeAnalytics.track("Reinvite - ADD FRIENDS REMIND START");
        MPCommonAnalytics.getInstance().addFriendsRemindStart();
        new Task<Void>("Reinvite user from Add Contacts") {
            @Override
            public Void access() {
                InviteUtils.sendInviteSingle(
                        AddContactsActivity.this,
                        user,
                        InviteSource.ADD_CONTACTS,
                        InviteBatch.REINVITE_CLIENT,
                        null,
                        true).await();
                return null;
            }
        }.submit();
    }

    final void handleAddUser(final User user) {
        // The lookup serves only the log line below; groupId stays null when the user has no entry
        // in the non-contact map.
        Conversation conversation = _nonContactConversationMap.get(user);
        String groupId = conversation != null ? conversation.getXID() : null;

        Log.info("handleAddUser " + user.getXID() + " isContact: " + user.isContact() + " group: " + groupId);
        // Finds or creates the 1:1 conversation with this user; only after it completes on the
        // main thread is the user recorded as being in a 1:1 conversation and pushed to the list.
        Conversation.queryOrCreateByRecipient(user).completeOnMain(new TaskResult<Conversation>() {
            @Override
            public void onResult(Conversation conversation) {
                _usersIn1On1Conversations.add(user);
                usersIn1On1ConversationsUpdated();
            }
        });
        // This analytics event fires right away, without waiting for the conversation to exist.
        MPCommonAnalytics.getInstance().addFriendsAdd();
    }

    final void handleInviteUser(final User user, final InviteBatch inviteBatch) {
        Log.info("handleInviteUser " + user.getPhone());
        // The experiment join and the invite run in one background task. The invite is sent
        // whether or not the join fails, and the toast and high-priority list update wait on the
        // main thread until that task finishes.
        new Task<Void>("Join individual invite experiment") {
            @Override
            public Void access() {
                if (MPHbmx.experimentManager().join(RecruitingLocation.INDIVIDUAL_INVITE) != null) {
                    Log.info("RecruitingLocation.INDIVIDUAL_INVITE experiment join - call failed");
                } else {
                    MPCommonAnalytics.getInstance().joinExperiment();
                }

                MPCommonAnalytics.getInstance().addFriendsInvite();
                InviteUtils.sendInviteSingleImmediate(user, InviteSource.ADD_CONTACTS, inviteBatch, null, true).await();
                return null;
            }
        }.submit().completeOnMain(new TaskResult<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Toast.makeText(CommonApplication.getInstance(), getString(R.string.invite_toast_single), Toast.LENGTH_SHORT).show();
                _usersWithHighPriorityConversations.add(user);
                usersWithHighPriorityConversationsUpdated();
            }
        });
    }

    final void handleAddAllUsers() {
        Log.info("handleAddAllUsers");

        // This works in two stages on one result: first, in the background, a conversation is
        // created for each user in turn with await. Then the same user list is added on the main
        // thread, so the screen updates once, after every conversation exists. The null filter
        // ignores any current search text.
        User.runQuery(User.getRegisteredContactsNotIn1On1ConversationsPreparedQuery(null)).completeInBackground(new TaskResult<List<User>>() {
            @Override
            public void onResult(List<User> users) {
                Log.info("found " + users.size() + " users");
                for (User user : users) {
                    Conversation.queryOrCreateByRecipient(user).await();
                }
            }
        }).completeOnMain(new TaskResult<List<User>>() {
            @Override
            public void onResult(List<User> users) {
                _usersIn1On1Conversations.addAll(users);
                usersIn1On1ConversationsUpdated();
            }
        });
    }

    final void handleInviteAllUsers() {
        Log.info("handleInviteAllUsers");
        MPCommonAnalytics.getInstance().addFriendsInviteAllShow();
        DialogBuilder.showConfirm(
                getString(R.string.add_contacts_invite_all_prompt_title),
                getString(R.string.add_contacts_invite_all_prompt),
                getString(R.string.add_contacts_invite_all_prompt_ok),
                getString(android.R.string.cancel),

                // OK button
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MPCommonAnalytics.getInstance().addFriendsInviteAll();
                        // The invite-all call passes the stored video profile ID preference; the
                        // returned list's size picks the toast. For example, 1 user gives the
                        // single-invite text, while 3 gives invite_toast formatted with 3, and so
                        // does 0.
                        InviteUtils.sendInviteAll(InviteSource.ADD_CONTACTS, Preferences.getInstance().getString("VIDEO_PROFILE_ID"))
                                .completeOnMain(new TaskResult<List<User>>() {
                                    @Override
                                    public void onResult(List<User> users) {
                                        int userCount = users.size();
                                        String toastText = (userCount == 1)
                                                ? getString(R.string.invite_toast_single)
                                                : getString(R.string.invite_toast, users.size());
                                        Toast.makeText(CommonApplication.getInstance(), toastText, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                },

                // Cancel button
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only records the analytics event; no invites are sent.
                        MPCommonAnalytics.getInstance().addFriendsInviteAllCancel();
                    }
                },
                null,
                true);
    }

    final void handleShowInviteMessage() {
        // Shows the default server invite message built by InviteUtils in an alert.
        DialogBuilder.showAlert(
            getString(R.string.add_contacts_invite_message_title),
            InviteUtils.getDefaultServerInviteMessage(this));
    }

    private void updateInviteViaVisibility() {
        // The messenger row shows only when search is closed and at least one messenger app is
        // installed; otherwise it is GONE, so it takes no layout space.
        boolean shown = !_search.isShowing() && _anyMessengersInstalled;
        _view.getInviteViaContainer().setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    final void usersIn1On1ConversationsUpdated() {
        // The view gets the same mutable list each time, followed by the user DAO's change notice;
        // usersWithHighPriorityConversationsUpdated below follows the same pattern.
        _view.getUsersList().setUsersIn1On1Conversations(_usersIn1On1Conversations);
        CommonDaoManager.getInstance().getUserDao().notifyChanges();
    }

    final void usersWithHighPriorityConversationsUpdated() {
        _view.getUsersList().setUsersWithHighPriorityConversations(_usersWithHighPriorityConversations);
        CommonDaoManager.getInstance().getUserDao().notifyChanges();
    }
}
