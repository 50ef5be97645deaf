/*
 * Shows and edits a group conversation: its title, members, mute setting, and the add-people and
 * leave actions. onCreate wires the view listeners, and onResume reloads the conversation by id
 * each time so changes made on child screens appear. A title edit is held in _modifiedTitle and
 * saved only on back. Results from GroupAddPeopleActivity can open an invite dialog for
 * unregistered users, and other child results with code 1001 are passed up. _conversation is null
 * until the first load completes, and most handlers check it.
 */
package co.prisator.common.marcopolo.ui.screens.groupInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.marcopolo.ui.screens.chatInfo.ChatInfoActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInfoActivity extends BaseNotificationActionBarActivity {

    private static final Logger Log = LoggerFactory.getLogger(GroupInfoActivity.class);
    /**
     * These keys and codes must match GroupAddPeopleActivity's constants so its result extras and
     * 1001 code are read correctly.
     */
    final private static String RESULT_OK_SHOW_CONVERSATION_ID_EXTRA = "RESULT_OK_SHOW_CONVERSATION_ID";
    final private static String ADD_TO_GROUP_UNREGISTERED_USER_IDS = "ADD_TO_GROUP_UNREGISTERED_USER_IDS";
    final private static int REQUEST_CODE_DEFAULT = 0;
    final private static int REQUEST_CODE_ADD_PEOPLE = 1;
    final private static int RESULT_OK_SHOW_CONVERSATION = 1001;
    final private static int RESULT_OK_RETURN_TO_CONVERSATIONS = 1002;

    /**
     * Kept so onPause can dismiss it, and cleared by its dismiss listener.
     */
    Dialog _groupInviteDialog;
    GroupInfoActivityView _view;
    Conversation _conversation;
    /**
     * Read once from the start intent, with -1 if absent. It is used for reloads and for the
     * result, so it is available before _conversation loads.
     */
    private int _conversationID;
    /**
     * Pending title that is set only by a non-blank commit and written to the conversation on
     * back.
     */
    String _modifiedTitle;

    public static Intent buildStartIntent(Activity activity, Conversation conversation) {
        final Intent intent = new BaseActivityLoadIntent(activity, GroupInfoActivity.class);
        intent.putExtra("CONVERSATION_ID", conversation.getID());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _conversationID = getIntent().getIntExtra("CONVERSATION_ID", -1);

        _view = new GroupInfoActivityView(this);
        setContentView(_view);

        _view.getEditIconButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        _view.setTitleCommitListener(new GroupInfoActivityView.TitleCommitListener() {
            @Override
            public void onTitleCommit(final String text) {
                // Blank or whitespace-only text is ignored and the earlier pending title stays.
                // For example, "  " is dropped, while " Team " is kept with its spaces.
                if (text != null && text.trim().length() > 0) {
                    _modifiedTitle = text;
                }
            }
        });

        _view.getEditTitleButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusing the title field before showing the keyboard makes the keyboard type
                // into it.
                _view.getTitleView().requestFocus();
                ActivityUtils.showKeyboard(_view.getTitleView());
            }
        });

        _view.getAddButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the conversation has loaded, because the start intent needs its
                // id.
                if (_conversation != null) {
                    final Intent intent = GroupAddPeopleActivity.buildStartIntent(GroupInfoActivity.this, _conversation);
                    startActivityForResult(intent, REQUEST_CODE_ADD_PEOPLE);
                }
            }
        });

        _view.getMemberList().setClickListener(new GroupInfoMemberListView.ClickListener() {
            @Override
            public void onUserClicked(final User user) {
                if (_conversation != null) {
                    // Started with the default request code, so a 1001 result from it falls to the
                    // pass-through branch in onActivityResult.
                    final Intent intent = ChatInfoActivity.buildStartIntent(GroupInfoActivity.this, user, _conversation, true);
                    startActivityForResult(intent, REQUEST_CODE_DEFAULT);
                }
            }
        });

        _view.getLeaveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder.showConfirm(getString(R.string.group_info_leave_title), getString(R.string.group_info_leave_message), getString(R.string.leave_all_caps), getString(R.string.cancel_all_caps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (_conversation != null) {
                            _conversation.delete(true);
                            // Code 1002 with no data tells the caller to return to the
                            // conversation list instead of opening this conversation.
                            setResult(RESULT_OK_RETURN_TO_CONVERSATIONS);
                            finish();
                        }
                    }
                }, null, null, true);
            }
        });

        _view.setNotificationsOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch shows notifications as on, so muted is its inverse. The update runs
                // only when that differs from the stored state, so a change matching the current
                // state writes nothing.
                boolean muted = !isChecked;
                if (_conversation != null && _conversation.isMuted() != muted) {
                    _conversation.updateMuted(muted, Analytics.MuteSource.INFO);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made by child screens, such as newly added
        // members.
        Conversation.queryById(_conversationID).completeOnMain(new TaskResult<Conversation>() {
            @Override
            public void onResult(final Conversation conversation) {
                _conversation = conversation;
                _view.setConversation(_conversation);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing here keeps the dialog from outliving the paused screen, and nulling it avoids
        // a second dismiss.
        if (_groupInviteDialog != null) {
            _groupInviteDialog.dismiss();
            _groupInviteDialog = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This screen has no menu items of its own, so clearing removes any left from an earlier
        // preparation.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        // The pending title is saved only if the conversation has loaded, by setting it and then
        // calling update.
        if (_modifiedTitle != null && _conversation != null) {
            _conversation.setTitle(_modifiedTitle, true);
            _conversation.update();
        }
        configureActivityResultToShowConversation(_conversationID);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Add-people results are handled here whatever their result code. The invite dialog shows
        // only if unregistered ids came back, and GroupAddPeopleActivity adds them only when there
        // are some.
        if (requestCode == REQUEST_CODE_ADD_PEOPLE) {
            if (data != null && data.hasExtra(ADD_TO_GROUP_UNREGISTERED_USER_IDS)) {
                final ArrayList<Integer> unregisteredUserIds = data.getIntegerArrayListExtra(ADD_TO_GROUP_UNREGISTERED_USER_IDS);
                // Show invite dialog for unregistered users in groups
                User.queryByIds(unregisteredUserIds).completeOnMain(new TaskResult<List<User>>() {
                    @Override
                    public void onResult(List<User> unregisteredUsers) {
                        if (!isActivityDestroyed()) {
                            // The reference is kept so onPause can dismiss the dialog, and the
                            // listener clears it once the dialog is dismissed.
                            _groupInviteDialog = InviteUtils.showAddToGroupInviteDialog(GroupInfoActivity.this, _conversation, unregisteredUsers);
                            _groupInviteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    _groupInviteDialog = null;
                                }
                            });
                        }
                    }
                });
            }
        }
        else if (resultCode == RESULT_OK_SHOW_CONVERSATION) {
            // Any other child returning 1001, such as ChatInfoActivity, also ends this screen and
            // forwards its code and data to the caller.
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * The start intent serves as result data, so CONVERSATION_ID goes back together with the
     * show-conversation extra.
     */
    private void configureActivityResultToShowConversation(final int conversationId) {
        getIntent().putExtra(RESULT_OK_SHOW_CONVERSATION_ID_EXTRA, conversationId);
        setResult(RESULT_OK_SHOW_CONVERSATION, getIntent());
    }

}
