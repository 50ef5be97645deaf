/*
 * Hosts the main screen, which switches among a home list, a conversation, an invited conversation
 * and an optional record-and-send fragment, all driven by the observable configuration property.
 * Launch intents, later intents and activity results choose the state and the conversation.
 * showConversation picks the regular or invited fragment and tells TransmissionManager which
 * conversation is active. A binding on configuration clears that selection whenever a
 * non-conversation state is entered. onPause drops to NONE unless a startActivityForResult
 * transition is under way, and onResume restores HOME or replays an intent stored by setIntent.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.AddContactsActivity;
import co.prisator.common.marcopolo.ui.screens.conversation.ConversationFragment;
import co.prisator.common.marcopolo.ui.screens.conversation.InvitedConversationFragment;
import co.prisator.common.marcopolo.ui.screens.debug.DebugActivity;
import co.prisator.common.marcopolo.ui.screens.debug.ExperimentConfigActivity;
import co.prisator.common.marcopolo.ui.screens.debug.FeatureFlagActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupCreateActivity;
import co.prisator.common.marcopolo.ui.screens.recordAndSend.RecordAndSendFragment;
import co.prisator.common.marcopolo.ui.screens.userProfile.UserProfileActivity;
import co.prisator.common.marcopolo.utils.TestBotConversation;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.utils.EmailUtils;
import co.prisator.common.utils.MessengerInviteUtils;
import co.prisator.common.utils.MessengerUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.GroupCreateSource;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.TaskResult;

import com.appsee.Appsee;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Concrete subclasses provide the record-and-send fragment through createRecordAndSendFragment;
 * the default yields none.
 */
public abstract class HomeActivity extends BaseNotificationActionBarActivity
        implements HomeFragment.OnHomeInteractionListener,
        RecordAndSendFragment.OnRecordAndSendInteractionListener {
    private static final Logger Log = LoggerFactory.getLogger(HomeActivity.class);

    /**
     * NONE marks a paused screen: onPause sets it and onResume replaces it with HOME, unless a
     * pending intent decides the state instead.
     */
    public enum Configuration {
        HOME,
        CONVERSATION,
        INVITED_CONVERSATION,
        RECORD_AND_SEND,
        NONE,
    }

    /**
     * Single source of truth for which fragment is shown; the view observes it, and onBackPressed,
     * isViewingConversation and describeUIConfiguration read it.
     */
    public final Property<Configuration> configuration = new Property<>(Configuration.NONE);
    /**
     * Wall-clock milliseconds of the last back press that was acted on, used by onBackPressed to
     * ignore presses that come too soon after it.
     */
    protected long _lastBackPress;
    /**
     * Set only by showConversation, and reset to null by it whenever a non-conversation state is
     * entered.
     */
    protected Conversation _selectedConversation;
    /**
     * Set by setIntent so the next onResume replays onNewIntent. It is also saved in the instance
     * state so the replay survives recreation.
     */
    private boolean _handleNewIntentOnResume = false;
    private HomeActivityView _view;
    private HomeFragment _homeFragment;
    private ConversationFragment _conversationFragment;
    private RecordAndSendFragment _recordAndSendFragment;
    private InvitedConversationFragment _invitedConversationFragment;
    /**
     * True between a startActivityForResult call and the following onPause, so that pause keeps
     * the current configuration instead of switching to NONE.
     */
    private boolean _doingActivityTransition = false;
    /**
     * Holds the group invite dialog while it is showing; its dismiss listener and onPause both
     * clear it.
     */
    Dialog _groupInviteDialog;


    public HomeActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a signed-in user the activity finishes at once, and none of the fragments or
        // views are built.
        if (User.currentUser() == null) {
            finish();
        } else {
            // Restores the pending-intent flag written by onSaveInstanceState, so an intent
            // received before recreation is still handled on resume.
            if (savedInstanceState != null) {
                _handleNewIntentOnResume =
                        savedInstanceState.getBoolean("SIS_HANDLE_NEW_INTENT_ON_RESUME", false);
            }

            _homeFragment = new HomeFragment();
            _conversationFragment = new ConversationFragment();
            _invitedConversationFragment = new InvitedConversationFragment();
            // May be null in the base class, which is why onBackPressed checks the record-and-send
            // fragment before using it.
            _recordAndSendFragment = createRecordAndSendFragment();

            _view = new HomeActivityView(this,
                    _homeFragment, _conversationFragment, _invitedConversationFragment,
                    _recordAndSendFragment);

            String[] tipNames = {
                    "first-bot", // 1
                    "second-bot", // 2
                    "tips-length", // 3
                    "tips-filters", // 4
                    "tips-doodle", // 5
                    "tips-lipsync", // 6
                    "tips-delete", // 7
            };
            // The bot conversation is built from a base URL plus the ordered tip names above and
            // handed to the conversation fragment before the view is shown.
            TestBotConversation conversation = new TestBotConversation(
                    "http://static.app.example/images/tips/mp-2015-03-12/",
                    tipNames);
            _conversationFragment.setTestBotConversation(conversation);

            setContentView(_view);

            // The observer fires on each configuration change. Calling showConversation(null)
            // there does not set configuration again, so no loop follows.
            _view.getViewObservable().bind(this.configuration, new Action1<Configuration>() {
                public void call(Configuration arg) {
                    // Leaving the conversation screens clears the selected conversation
                    if (arg != Configuration.CONVERSATION &&
                            arg != Configuration.INVITED_CONVERSATION) {
                        showConversation(null);
                    }
                }
            });

            User user = User.currentUser();
            // Starts the Appsee session at most once per application instance, and only for
            // registered users when it is enabled. The session count preference is incremented
            // only at that point.
            if (user != null && user.isRegistered() &&
                    CommonApplication.getInstance().isAppseeEnabled() &&
                    !CommonApplication.getInstance().isAppseeStarted()) {
                Appsee.start(CommonApplication.getEnvironment().getAppseeToken());
                Appsee.setUserId(User.currentUser().getXID());
                Preferences.getInstance().increment("APPSEE_SESSION_COUNT");
                CommonApplication.getInstance().setAppseeStarted();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Handles the launch intent once the activity is fully created. Later intents reach
        // onNewIntent directly, or through the flag that setIntent sets.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.info("onResume - configuration: " + this.configuration.get());
        // A pending intent takes priority over the NONE-to-HOME default, because the intent sets
        // its own configuration.
        if (_handleNewIntentOnResume) {
            _handleNewIntentOnResume = false;
            onNewIntent(getIntent());
        } else if (configuration.get() == HomeActivity.Configuration.NONE) {
            configuration.set(Configuration.HOME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.info("onPause");

        // A pause caused by this activity's own startActivityForResult keeps the current screen,
        // so the user returns to it. Any other pause resets to NONE, and onResume then shows HOME.
        // The flag is cleared after each pause either way.
        if (!_doingActivityTransition) {
            configuration.set(Configuration.NONE);
        }
        _doingActivityTransition = false;
        // Dismisses a showing invite dialog so it does not outlive the pause. Nulling the field
        // here also covers the dismiss listener doing the same.
        if (_groupInviteDialog != null) {
            _groupInviteDialog.dismiss();
            _groupInviteDialog = null;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Marks the upcoming pause as a transition that onPause should not treat as leaving the
        // screen.
        _doingActivityTransition = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This only ever makes the profile item visible. When the flag is off, the item keeps
        // whatever visibility the menu resource gives it.
        if (FeatureManager.userProfile.get()) {
            menu.findItem(R.id.home_overflow_menu_profile).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            // Only respond when the action bar's display option bit 2 is set
            if ((getSupportActionBar().getDisplayOptions() & 2) != 0) {
                onBackPressed();
            }
        } else if (itemID == R.id.home_overflow_menu_create_group) {
            // Group creation from the menu uses request code 0 and tags the source as MENU.
            // onCreateGroup uses the same code with the TILE source.
            Intent i = new BaseActivityLoadIntent(this, GroupCreateActivity.class);
            i.putExtra("SOURCE", GroupCreateSource.MENU.name());
            startActivityForResult(i, 0);
        } else if (itemID == R.id.home_overflow_menu_tell_friends) {
            handleTellFriends();
        } else if (itemID == R.id.home_overflow_menu_profile) {
            startActivity(UserProfileActivity.buildStartIntent(this));
        } else if (itemID == R.id.home_overflow_contact_us) {
            EmailUtils.sendSupportEmail(this);
        } else if (itemID == R.id.home_overflow_debug_options) {
            startActivity(new BaseActivityLoadIntent(this, DebugActivity.class));
        } else if (itemID == R.id.home_overflow_feature_flags) {
            Intent i = new BaseActivityLoadIntent(this, FeatureFlagActivity.class);
            // Starts the feature flag screen in a fresh task, clearing the current task along with
            // this activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (itemID == R.id.home_overflow_experiments) {
            startActivity(new BaseActivityLoadIntent(this, ExperimentConfigActivity.class));
        } else if (itemID == R.id.home_overflow_add_friends || itemID == R.id.home_overflow_add_friends_2) {
            Intent i = new BaseActivityLoadIntent(this, AddContactsActivity.class);
            i.putExtra("SOURCE", "home");
            startActivityForResult(i, 1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        // Intents with no action are ignored. Any action other than the three named ones is
        // treated as a notification open that may name a conversation.
        if (action != null) {
            Log.info("onNewIntent " + action);
            if (action.equals("VIEW_HOME_ACTION")) {
                configuration.set(Configuration.HOME);
            } else if (action.equals("VIEW_RECORD_ACTION")) {
                configuration.set(Configuration.RECORD_AND_SEND);
            } else if (action.equals(".REPEAT_INVITE")) {
                MPCommonAnalytics.getInstance().repeatInviteOpen();
                // Takes the invite URL from the intent so it can be stored on the conversation
                // after the lookup finishes.
                final String inviteUrl = intent.getStringExtra("i_url");
                String serverConversationID = intent.getStringExtra(
                        "SERVER_CONVERSATION_ID");
                if (serverConversationID != null) {
                    Conversation.queryByXid(serverConversationID).completeOnMain(
                            new TaskResult<Conversation>() {
                                @Override
                                public void onResult(Conversation conversation) {
                                    // Stores the URL only when the conversation has no invite
                                    // message yet, so a URL it already has is never overwritten.
                                    if (conversation.getInviteMessage() == null) {
                                        conversation.setInviteMessage(inviteUrl);
                                        conversation.update();
                                    }
                                    showConversation(conversation);
                                }
                            }
                    );
                }
            } else {
                // Counts a push-driven app open only when the app was not already in the
                // foreground.
                if (!CommonApplication.getInstance().isInForeground()) {
                    MPCommonAnalytics.getInstance().appOpenPush();
                }
                String serverConversationID = intent.getStringExtra(
                        "SERVER_CONVERSATION_ID");
                if (serverConversationID != null) {
                    // The conversation is looked up asynchronously by its server XID, and the
                    // result is shown on the main thread.
                    Conversation.queryByXid(serverConversationID).completeOnMain(
                            new TaskResult<Conversation>() {
                        @Override
                        public void onResult(Conversation conversation) {
                            showConversation(conversation);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Presses within one second of the last accepted one do nothing. For example, with an
        // accepted press at 5000 ms, a press at 5600 is ignored because 5000 + 1000 > 5600, while
        // a press at 6000 is handled.
        if (_lastBackPress + 1000L <= System.currentTimeMillis()) {
            _lastBackPress = System.currentTimeMillis();

            // switch on state
            if (configuration.get() == Configuration.CONVERSATION) {
                // Each fragment gets the back press first; only when it returns true does the
                // screen return to HOME. Otherwise the fragment has handled the press internally.
                if (_conversationFragment.onBackPressed()) {
                    configuration.set(Configuration.HOME);
                }
            } else if (configuration.get() == Configuration.INVITED_CONVERSATION) {
                if (_invitedConversationFragment.onBackPressed()) {
                    configuration.set(Configuration.HOME);
                }
            } else if (configuration.get() == Configuration.RECORD_AND_SEND) {
                if (_recordAndSendFragment != null) {
                    if (_recordAndSendFragment.onBackPressed()) {
                        configuration.set(Configuration.HOME);
                    }
                }
            } else {
                // anything else
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConversationSelected(Conversation conversation) {
        showConversation(conversation);
        // Opening the test bot conversation is additionally reported to analytics.
        if (conversation.isTestBot()) {
            MPCommonAnalytics.getInstance().botOpen();
        }
    }

    @Override
    public void onCreateGroup() {
        Intent i = new BaseActivityLoadIntent(this, GroupCreateActivity.class);
        i.putExtra("SOURCE", GroupCreateSource.TILE.name());
        startActivityForResult(i, 0);
    }

    @Override
    public void onSend(Message message) {
        // Passes the message's video to MessengerUtils, logs the send and returns to the home
        // list.
        MessengerUtils.sendVideoToKik(this, message.getVideo());
        MPCommonAnalytics.getInstance().kikSendDone();
        configuration.set(Configuration.HOME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1001 carries a conversation to open and, optionally, unregistered user IDs
        // to invite. Result code 1002 only returns home, and other codes are ignored.
        if (resultCode == 1001) {
            // If the extra is missing the ID defaults to 0 and is queried as is. The result extras
            // are also merged into the activity's own intent.
            int conversationID = data.getIntExtra("RESULT_OK_SHOW_CONVERSATION_ID", 0);
            getIntent().putExtras(data);
            Conversation.queryById(conversationID).completeOnMain(new TaskResult<Conversation>() {
                @Override
                public void onResult(final Conversation conversation) {
                    // CONVERSATION is set first. showConversation may then switch to
                    // INVITED_CONVERSATION if the conversation is an invited one.
                    configuration.set(Configuration.CONVERSATION);
                    showConversation(conversation);
                    // The create-group IDs are checked first, so when both extras are present only
                    // the create-group dialog is shown.
                    if (data.hasExtra("CREATE_GROUP_UNREGISTERED_USER_IDS")) {
                        User.queryByIds(data.getIntegerArrayListExtra(
                                "CREATE_GROUP_UNREGISTERED_USER_IDS"))
                                .completeOnMain(new TaskResult<List<User>>() {
                                    @Override
                                    public void onResult(List<User> unregisteredUsers) {
                                        // The user lookup finishes asynchronously, so the dialog
                                        // is shown only if the activity still exists.
                                        if (!isActivityDestroyed()) {
                                            _groupInviteDialog =
                                                    InviteUtils.showCreateGroupInviteDialog(
                                                            HomeActivity.this, conversation,
                                                            unregisteredUsers);
                                            // Clears the field when the dialog closes, so onPause
                                            // does not dismiss a dialog that is already gone.
                                            _groupInviteDialog.setOnDismissListener(
                                                    new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    _groupInviteDialog = null;
                                                }
                                            });
                                        }
                                    }
                                });
                    } else if (data.hasExtra("ADD_TO_GROUP_UNREGISTERED_USER_IDS")) {
                        User.queryByIds(data.getIntegerArrayListExtra(
                                "ADD_TO_GROUP_UNREGISTERED_USER_IDS"))
                                .completeOnMain(new TaskResult<List<User>>() {
                                    @Override
                                    public void onResult(List<User> unregisteredUsers) {
                                        if (!isActivityDestroyed()) {
                                            _groupInviteDialog =
                                                    InviteUtils.showAddToGroupInviteDialog(
                                                            HomeActivity.this, conversation,
                                                            unregisteredUsers);
                                            _groupInviteDialog.setOnDismissListener(
                                                    new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            _groupInviteDialog = null;
                                                        }
                                                    });
                                        }
                                    }
                                });
                    }
                }
            });
        } else if (resultCode == 1002) {
            configuration.set(Configuration.HOME);
        }
    }

    /**
     * True only while a conversation screen is showing and the selected conversation has the same
     * ID as the argument. Another conversation object with that ID also matches.
     */
    public boolean isViewingConversation(Conversation c) {
        return (configuration.get() == Configuration.CONVERSATION
                || configuration.get() == Configuration.INVITED_CONVERSATION)
                && _selectedConversation != null
                && _selectedConversation.getID() == c.getID();
    }

    /**
     * Recording and playing state both come from the regular conversation fragment only.
     */
    public boolean isRecording() {
        return _conversationFragment != null && _conversationFragment.isRecording();
    }

    public boolean isPlaying() {
        return _conversationFragment != null && _conversationFragment.isPlaying();
    }

    @Override
    public String describeUIConfiguration() {
        return configuration.get().name();
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Stores the new intent and defers its handling to the next onResume, which replays
        // onNewIntent with it.
        super.setIntent(newIntent);

        _handleNewIntentOnResume = true;
    }

    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persists the pending-intent flag, which onCreate reads back.
        outState.putBoolean("SIS_HANDLE_NEW_INTENT_ON_RESUME", _handleNewIntentOnResume);

        super.onSaveInstanceState(outState);
    }

    /**
     * Subclasses return their record-and-send fragment here. With null, the view receives no such
     * fragment and back presses in RECORD_AND_SEND do nothing.
     */
    protected RecordAndSendFragment createRecordAndSendFragment() {
        return null;
    }

    /**
     * With null, clears the selection and the active transmission conversation without changing
     * configuration. With a conversation, it marks the conversation active, updates its unread
     * count and routes it to the invited or regular fragment. Setting the configuration last means
     * the observer sees a conversation state and keeps the selection.
     */
    final void showConversation(Conversation conversation) {
        _selectedConversation = conversation;
        if (conversation == null) {
            TransmissionManager.getInstance().setActiveConversationID(null);
        } else {
            TransmissionManager.getInstance().setActiveConversationID(conversation.getXID());
            conversation.updateUnreadMessageCount();
            if (conversation.isInvitedConversation()) {
                _invitedConversationFragment.setConversation(conversation);
                // Invited conversations report a pending-conversation start to analytics each
                // time, plus a one-time first-start event.
                MPAppseeAnalytics.track("Reinvite - PENDING CONV START");
                MPAppseeAnalytics.trackOnce("Reinvite - 1ST PENDING CONV START");
                MPCommonAnalytics.getInstance().pendingConversationStart();
                configuration.set(Configuration.INVITED_CONVERSATION);
            } else {
                _conversationFragment.setConversation(conversation);
                configuration.set(Configuration.CONVERSATION);
            }
        }
    }

    private void handleTellFriends() {
        // Records the overflow tap, then opens an app picker to share an invite link tagged with
        // the TELL_FRIENDS source.
        MPCommonAnalytics.getInstance().inviteOverflowTap();
        MessengerInviteUtils.sendShareLinkViaAppPicker(
                this, InviteSource.TELL_FRIENDS,
                new MessengerInviteUtils.AppPickerCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess(String method, boolean authorized) {
                    }
                });
    }
}
