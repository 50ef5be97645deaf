/*
 * Shows one user within a conversation and lets the viewer start a chat or group with them, block
 * or unblock them, or delete the chat or remove them from the group. The IDs arrive as intent
 * extras from buildStartIntent. onCreate wires the view's three buttons, and each onResume reloads
 * the User and Conversation through a Task before handing them to ChatInfoActivityView. Every
 * action handler reads the cached _user and _conversation and does nothing while they are still
 * null. Results go back to the caller as codes: 1001 with a conversation ID to open, 1002 after
 * deleting a chat, RESULT_OK after removing from a group.
 */
package co.prisator.common.marcopolo.ui.screens.chatInfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.prisator.common.errors.UserError;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupCreateActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.mp.GroupCreateSource;
import co.prisator.hbmx.mp.UserBlockSource;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatInfoActivity extends BaseNotificationActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(ChatInfoActivity.class);
    ChatInfoActivityView _view;
    /**
     * IDs read from the launch intent; each is -1 when its extra is absent.
     */
    int _userID;
    int _conversationID;
    /**
     * Filled in by onResume's callback and null until the first load finishes, which is why each
     * handler checks them before acting.
     */
    User _user;
    Conversation _conversation;
    /**
     * When true, back navigation leaves the result untouched instead of asking the caller to
     * reopen the conversation.
     */
    private boolean _fromGroupInfo;

    /**
     * Packs the user ID, conversation ID and origin flag under the keys onCreate reads back; user
     * and conversation must be non-null because their IDs are read here.
     */
    public static Intent buildStartIntent(Activity activity, User user, Conversation conversation, boolean fromGroupInfo) {
        Intent intent = new BaseActivityLoadIntent(activity, ChatInfoActivity.class);
        intent.putExtra("USER_ID", user.getID());
        intent.putExtra("CONVERSATION_ID", conversation.getID());
        intent.putExtra("FROM_GROUP_INFO", fromGroupInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing extras fall back to -1, and onResume queries with whatever value is stored here.
        _userID = intent.getIntExtra("USER_ID", -1);
        _conversationID = intent.getIntExtra("CONVERSATION_ID", -1);
        _fromGroupInfo = intent.getBooleanExtra("FROM_GROUP_INFO", false);

        _view = new ChatInfoActivityView(this);
        setContentView(_view);
        // Buttons are wired before any data exists; the handlers ignore taps until onResume has
        // cached the models.
        _view.getStartGroupButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStartChat();
            }
        });
        _view.getBlockUserButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBlockUser();
            }
        });
        _view.getDeleteChatButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDeleteChat();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from another screen shows current data; the
        // queries run inside the Task and the pair is applied through completeOnMain.
        new Task<Pair<User, Conversation>>() {
            @Override
            public Pair<User, Conversation> access() {
                User user = User.queryById(_userID).get();
                Conversation conversation = Conversation.queryById(_conversationID).get();
                return new Pair<User, Conversation>(user, conversation);
            }
        }.submit().completeOnMain(new TaskResult<Pair<User, Conversation>>() {
            @Override
            public void onResult(Pair<User, Conversation> conversationPair) {
                // Cached for the action handlers, and the view is redrawn from the same pair.
                _user = conversationPair.first;
                _conversation = conversationPair.second;
                _view.setUser(_user, _conversation);
            }
        });
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing leaves the action bar with no items of its own, only the home button handled in
        // onOptionsItemSelected.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Up navigation goes through onBackPressed, so it sets the same result as the hardware
        // back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (!_fromGroupInfo) {
            // We came from a one 1 one chat screen so we need to return the chatactivity
            configureActivityResultToShowConversation(_conversationID);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the show-conversation code that configureActivityResultToShowConversation sets;
        // when a child activity returns it, the result and its conversation ID are passed on to
        // this activity's caller and this screen closes.
        if (resultCode == 1001) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * The start button does the opposite of the current chat: in a group it opens a one-on-one
     * with this user, in a one-on-one it starts a group seeded with them, matching the labels
     * ChatInfoActivityView sets.
     */
    final void handleStartChat() {
        DevUtils.AssertMainThread();

        if (_conversation != null) {
            if (_conversation.isGroup()) {
                createOrOpenOneOnOneConversation();
            } else {
                createGroupConversation();
            }
        }
    }

    /**
     * Gets a conversation with _user asynchronously; on success it logs the analytics event, asks
     * the caller to show that conversation with code 1001, and finishes.
     */
    private void createOrOpenOneOnOneConversation() {
        DevUtils.AssertMainThread();

        if (_user != null) {
            Conversation.createForRegisteredUser(_user).completeOnMain(new TaskResult<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    // The callback can arrive after the activity is destroyed, in which case no
                    // dialog is shown and finish is not called.
                    if (!isActivityDestroyed()) {
                        // A null conversation is the failure signal and gets a generic error
                        // alert.
                        if (conversation == null) {
                            DialogBuilder.showReportErrorAlert(
                                    new UserError("failed to create conversation"),
                                    null,
                                    getString(R.string.generic_chat_error),
                                    null,
                                    null,
                                    null);
                        } else {
                            MPCommonAnalytics.getInstance().groupAdd(conversation.getUsers());
                            configureActivityResultToShowConversation(conversation.getID());
                            finish();
                        }
                    }
                }
            });
        }
    }

    private void createGroupConversation() {
        // This bypasses the contact picker and open the create group Activity
        Intent intent = new BaseActivityLoadIntent(this, GroupCreateActivity.class);
        intent.putExtra("SOURCE", GroupCreateSource.TILE.name());

        // The viewed user's ID is the only preselected member; startActivityForResult lets
        // onActivityResult pass on a 1001 result from the group screen.
        ArrayList<Integer> initialMembers = new ArrayList<Integer>();
        initialMembers.add(_userID);
        intent.putExtra("INITIAL_MEMBER_IDS", initialMembers);
        startActivityForResult(intent, 0);
    }

    /**
     * Toggles on the current state: a blocked user gets the unblock confirmation, otherwise the
     * block confirmation.
     */
    final void handleBlockUser() {
        DevUtils.AssertMainThread();

        if (_user != null) {
            if (_user.isBlocked()) {
                unblockUser();
            } else {
                blockUser();
            }
        }
    }

    private void blockUser() {
        // Blocking happens only after the user confirms; the positive listener calls
        // setUserBlocked(true).
        DialogBuilder.showConfirm(
                getString(R.string.chat_info_activity_block_user_title),
                getString(R.string.chat_info_activity_block_user_message),
                getString(R.string.block_all_caps),
                getString(R.string.cancel_all_caps),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setUserBlocked(true);
                    }
                },
                null,
                null,
                true);
    }

    private void unblockUser() {
        DevUtils.AssertMainThread();

        if (_user != null) {
            // The message embeds the user's short name.
            String message = getString(R.string.chat_info_activity_unblock_user_message, _user.getShortName());
            DialogBuilder.showConfirm(
                    getString(R.string.chat_info_activity_unblock_user_title),
                    message,
                    getString(R.string.unblock_all_caps),
                    getString(R.string.cancel_all_caps),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setUserBlocked(false);
                        }
                    },
                    null,
                    null,
                    true);
        }
    }

    /**
     * Copies the fields into finals so the callback redraws with the same objects even if onResume
     * replaces the fields meanwhile. The block source passed depends on whether the conversation
     * is a group.
     */
    final void setUserBlocked(boolean value) {
        DevUtils.AssertMainThread();

        final User user = _user;
        final Conversation conversation = _conversation;
        if (user != null && conversation != null) {
            // The progress indicator is hidden only in the callback, and only if the activity
            // still exists.
            showProgress(R.string.one_moment);
            user.updateBlocked(
                    value,
                    conversation.isGroup() ? UserBlockSource.GROUP : UserBlockSource.CHAT)
                    .completeOnMain(new TaskResult<Boolean>() {
                        @Override
                        public void onResult(Boolean value) {
                            if (!isActivityDestroyed()) {
                                hideProgress();
                                // On true the view is redrawn from the user object passed to
                                // updateBlocked; on false an alert is shown and the view is left
                                // as it was.
                                if (value) {
                                    _view.setUser(user, conversation);
                                } else {
                                    DialogBuilder.showAlert(
                                        getString(R.string.chat_info_activity_update_failed_title),
                                        getString(R.string.chat_info_activity_update_failed_message));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * In a group this removes the user from the group at once; in a one-on-one chat the chat is
     * deleted after confirmation.
     */
    final void handleDeleteChat() {
        DevUtils.AssertMainThread();

        if (_conversation != null) {
            if (_conversation.isGroup()) {
                removeFromGroup();
            } else {
                leaveChat();
            }
        }
    }

    private void removeFromGroup() {
        DevUtils.AssertMainThread();

        if (_conversation != null && _user != null) {
            // Removal starts without a confirmation dialog; whatever conversation the task yields,
            // the caller gets RESULT_OK and this screen closes.
            _conversation.removeUser(_user, true).completeOnMain(new TaskResult<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    private void leaveChat() {
        DialogBuilder.showConfirm(
                getString(R.string.chat_info_activity_delete_chat_title),
                getString(R.string.chat_info_activity_delete_chat_message),
                getString(R.string.delete_all_caps),
                getString(R.string.cancel_all_caps),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DevUtils.AssertMainThread();

                        if (_conversation != null) {
                            // The delete is not awaited: code 1002 is set and the screen closes
                            // right away.
                            _conversation.delete(true);
                            setResult(1002);
                            finish();
                        }
                    }
                },
                null,
                null,
                true);
    }

    /**
     * Reuses the launching intent as the result data, so the extras from buildStartIntent go back
     * with the conversation ID; back navigation and the one-on-one creation path both end here
     * with code 1001.
     */
    final void configureActivityResultToShowConversation(int conversationID) {
        // Tells the caller which conversation to show next.
        Intent intent = getIntent();
        intent.putExtra("RESULT_OK_SHOW_CONVERSATION_ID", conversationID);
        setResult(1001, intent);
    }
}
