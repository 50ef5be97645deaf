/*
 * Lets the user pick one or more conversations and forwards a stored message's video to each of
 * them as a new message. The activity reads a message XID and a conversation ID from its launch
 * intent, reloads the message on every resume, and gives its view a query delegate that builds the
 * conversation list query. Choosing Next creates one message per selected conversation on a
 * background task, queues each for upload and finishes. Both Next and Back return a result that
 * carries the original conversation ID.
 */
package co.prisator.common.marcopolo.ui.screens.forwardMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardMessageActivity extends BaseNotificationActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(ForwardMessageActivity.class);
    private static String MESSAGE_XID = "MESSAGE_XID";
    private static String CONVERSATION_ID = "CONVERSATION_ID";
    private int _conversationID;
    Message _message;
    private String _messageXID;
    ForwardMessageActivityView _view;

    /**
     * Only the message XID and the conversation ID travel in the intent; the message itself is
     * looked up again in onResume.
     */
    public static Intent buildStartIntent(Activity parent, Message message, Conversation conversation) {
        BaseActivityLoadIntent loadIntent = new BaseActivityLoadIntent(parent, ForwardMessageActivity.class);
        loadIntent.putExtra(MESSAGE_XID, message.getXID());
        loadIntent.putExtra(CONVERSATION_ID, conversation.getID());
        return loadIntent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._messageXID = getIntent().getStringExtra(MESSAGE_XID);
        // If the extra is missing this stays -1, and that value is still put into the result.
        this._conversationID = getIntent().getIntExtra(CONVERSATION_ID, -1);
        this._view = new ForwardMessageActivityView(this);
        setContentView(this._view);
        // Setting the delegate runs a query at once; _message is still null then, so the delegate
        // returns null and the list has no query until onResume loads the message.
        this._view.setQueryDelegate(new ForwardMessageActivityView.QueryDelegate() {
            public PreparedQuery<Conversation> updateQuery(String filter) {
                DevUtils.AssertMainThread();
                if (ForwardMessageActivity.this._message == null) {
                    return null;
                }
                // Hide the message's own conversation and the ones already selected
                List<Conversation> dontShow = new ArrayList();
                dontShow.add(ForwardMessageActivity.this._message.getConversation());
                dontShow.addAll(ForwardMessageActivity.this._view.getConversationsList().getSelected());
                // The filter is null on the initial call and on refresh, and holds the typed
                // search text otherwise.
                return Conversation.getAllWithSearchPreparedQuery(dontShow, filter);
            }
        });
    }

    public void onDestroy() {
        // Clearing the delegate also runs updateQuery, which sets the list query to null.
        this._view.setQueryDelegate(null);
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // The message is fetched on each resume and delivered on the main thread; refresh then
        // rebuilds the query now that _message is set, always with a null filter.
        Message.queryByXid(this._messageXID).completeOnMain(new TaskResult<Message>() {
            public void onResult(Message result) {
                ForwardMessageActivity.this._message = result;
                ForwardMessageActivity.this._view.refresh();
            }
        });
    }

    protected void onPause() {
        ActivityUtils.hideKeyboard(this._view.getChipsView());
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first means repeated prepare calls never add a second Next item.
        menu.clear();
        getMenuInflater().inflate(R.menu.next, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.next_menu_next) {
            handleNext();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onBackPressed() {
        // Back also reports the source conversation, so the caller gets the same result as after a
        // forward.
        configureActivityResultToShowConversation();
        super.onBackPressed();
    }

    private void handleNext() {
        DevUtils.AssertMainThread();
        // With nothing selected only a dialog is shown; when the selection is not empty but
        // _message has not loaded yet, nothing happens.
        if (this._view.getConversationsList().getSelected().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.forward_message_nothing_selected_title)).setMessage(getString(R.string.forward_message_nothing_selected_msg)).setPositiveButton(getString(R.string.ok_all_caps), null);
            builder.create().show();
        } else if (this._message != null) {
            final Message message = this._message;
            final Video video = message.getVideo();
            // A video whose upload is UNRECOVERABLE is retried before the forwarded messages reuse
            // it.
            if (video.getVideoUploadState() == Video.VideoUploadState.UNRECOVERABLE) {
                message.retryVideoUpload();
            }
            new Task<Void>() {
                public Void access() {
                    // The selection is read when the task runs, and the forwarded event is logged
                    // once per Next, not once per conversation.
                    Set<Conversation> selected = ForwardMessageActivity.this._view.getConversationsList().getSelected();
                    if (selected.size() > 0) {
                        MPCommonAnalytics.getInstance().messageForwarded();
                    }
                    for (Conversation conversation : selected) {
                        TaskObservable<Message> future = Message.createMessage(conversation, message.getCreator(), video, Message.HiddenState.NOT_HIDDEN);
                        // get() blocks the task's thread until the new message exists, so it can
                        // be handed to the upload queue.
                        Message forwarded = future.get();
                        TransmissionManager.getInstance().uploadMessage(forwarded);
                        MPCommonAnalytics.getInstance().messageSend(forwarded, true);
                    }
                    return null;
                }
            }.submit();
            configureActivityResultToShowConversation();
            finish();
        }
    }

    private void configureActivityResultToShowConversation() {
        getIntent().putExtra("RESULT_OK_SHOW_CONVERSATION_ID", this._conversationID);
        // Result code 1001, with the launch intent carrying RESULT_OK_SHOW_CONVERSATION_ID as the
        // data.
        setResult(1001, getIntent());
    }
}
