/*
 * Applies one received push to local data and re-broadcasts it for the rest of the app.
 * PushManager creates one handler per push, holding the intent and a snapshot of the foreground,
 * recording and playing state, and passes it to the push manager's pushReceived, which then calls
 * onPushReceived off the main thread. When the push names a conversation, syncFromPushPayload
 * first builds conversation JSON from the intent extras and imports it. The push type then decides
 * what to update and which local action to broadcast, carrying the original extras plus the state
 * flags.
 */
package co.prisator.common.marcopolo.push;

import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.notifications.StatusBarNotification;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.mp.PushDelegateIntf;
import co.prisator.hbmx.mp.PushMessageType;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PushHandler implements PushDelegateIntf {
    private static final Logger Log = LoggerFactory.getLogger(PushHandler.class);

    /**
     * The original push intent. Both the conversation sync and the outgoing broadcast read their
     * extras from it, rather than from the map passed to onPushReceived.
     */
    private final Intent _intent;
    /**
     * Captured before pushReceived is called, not when the push is handled, and forwarded
     * unchanged as IN_FOREGROUND, IS_RECORDING and IS_PLAYING.
     */
    private final boolean _inForeground;
    private final boolean _isRecording;
    private final boolean _isPlaying;

    PushHandler(Intent intent, boolean inForeground, boolean isRecording, boolean isPlaying) {
        _intent = intent;
        _inForeground = inForeground;
        _isRecording = isRecording;
        _isPlaying = isPlaying;
    }

    @Override
    public void onPushReceived(HashMap<String, String> intent, PushMessageType pushMessageType, boolean transmitted) {
        // Must run off the main thread because it blocks on get() and await() queries and may run
        // a synchronous sync.
        DevUtils.AssertNotMainThread();

        User currentUser = User.currentUser();
        // Without a signed-in user nothing is processed; pushes not marked transmitted are ignored
        // as well.
        if (currentUser == null) {
            Log.warn("Current user not found - intent: " + _intent);

        } else if (transmitted) {
            // Any failure below is caught and logged as a Throwable, so a malformed push does not
            // propagate out of the handler.
            try {
                String conversationId = _intent.getStringExtra("cid");

                Conversation conversation = null;
                // A JSON failure while syncing ends handling with no broadcast; pushes without
                // "cid" skip the sync and leave conversation null.
                if (conversationId != null) {
                    try {
                        conversation = syncFromPushPayload(_intent, pushMessageType);
                    } catch (JSONException e) {
                        Log.error("Failed to sync from push payload", e);
                        return;
                    }
                }

                // pick the local broadcast action for this push type

                String alertMessage = _intent.getStringExtra("alert");

                // Stays null for types that only change data, such as SYNC or MESSAGE_DELETED, and
                // in that case nothing is broadcast.
                String localNotificationAction = null;
                if (pushMessageType == PushMessageType.NEW_MESSAGE ||
                        pushMessageType == PushMessageType.MESSAGE_DELETED ||
                        pushMessageType == PushMessageType.MESSAGE_UPLOAD_COMPLETE) {
                    // All three message types need the message id; a push of one of these types
                    // without "mid" ends with no broadcast.
                    String messageId = _intent.getStringExtra("mid");
                    if (messageId == null) {
                        Log.warn("Expected message ID but got none for conversation: " + conversationId);
                        return;
                    }
                    // The lookup runs after the conversation sync, so for NEW_MESSAGE it can find
                    // a message just imported from this push's payload.
                    Message message = Message.queryByXid(messageId).get();
                    if (pushMessageType == PushMessageType.NEW_MESSAGE) {
                        // we need the conversation to receive the video
                        if (conversation == null || conversation.isDeleted()) {
                            Log.warn("Message received but no conversation found");
                            return;
                        }
                        if (message == null) {
                            Log.warn("Message received but no message found");
                            return;
                        }

                        // now just trigger the new video notification
                        localNotificationAction = ".NEW_VIDEO";
                        TransmissionManager.getInstance().newTransmissionReceived(message);

                        Log.info("Handling push for video: " + message.getVideoXID());
                        Analytics.getInstance().videoRcvd(message);

                    } else if (pushMessageType == PushMessageType.MESSAGE_DELETED) {
                        if (message == null) {
                            Log.warn("Trying to delete message but no message found");
                            return;
                        }
                        // delete(false) completes in the background, so the unread count and the
                        // status bar notification are updated after this method returns; deletions
                        // broadcast no local action.
                        message.delete(false).completeInBackground(new TaskResult<Message>() {
                            @Override
                            public void onResult(Message result) {
                                Conversation conversation = result.getConversation();
                                if (conversation != null) {
                                    conversation.updateUnreadMessageCount();
                                }

                                StatusBarNotification.cancel(result);
                            }
                        });
                    } else if (pushMessageType == PushMessageType.MESSAGE_UPLOAD_COMPLETE) {
                        if (message == null) {
                            Log.warn("Upload complete but no message found");
                            return;
                        }
                        message.markNotViewed();

                        localNotificationAction = ".MESSAGE_UPLOAD_COMPLETE";
                    }

                } else if (pushMessageType == PushMessageType.VIDEO_WATCHED) {
                    localNotificationAction = ".VIDEO_WATCHED";
                } else if (pushMessageType == PushMessageType.SENDER_REPEAT_INVITE) {
                    localNotificationAction = ".REPEAT_INVITE";
                } else if (pushMessageType == PushMessageType.CONVERSATION_CHANGED) {
                    localNotificationAction = ".CONVERSATION_CHANGED";
                    // CONVERSATION_CHANGED both starts a sync and broadcasts; SYNC only starts a
                    // sync.
                    CommonApplication.getInstance().runSyncService();
                } else if (pushMessageType == PushMessageType.SYNC) {
                    CommonApplication.getInstance().runSyncService();
                } else {
                    // Other types broadcast GENERIC_ALERT only when the alert text has
                    // non-whitespace content; for example, an alert of "  " produces no broadcast.
                    if (alertMessage != null && !alertMessage.trim().isEmpty()) {
                        localNotificationAction = ".GENERIC_ALERT";
                    }
                }

                // treat it just like there is no push message if it is marked muted
                String mutedStr = _intent.getStringExtra("muted");
                // Boolean.valueOf returns true only for "true" in any letter case, so a missing or
                // any other "muted" value lets the broadcast through. A muted push has still had
                // its data changes applied above.
                if (localNotificationAction != null && !Boolean.valueOf(mutedStr)) {
                    // queue up the action to be processed locally
                    Intent localNotificationIntent = new Intent(localNotificationAction);
                    // Copies every original extra, so receivers see cid, mid, alert and the rest
                    // unchanged.
                    localNotificationIntent.putExtras(_intent.getExtras());
                    localNotificationIntent.putExtra("APP_FLAVOR", CommonApplication.getEnvironment().getBuildFlavor());
                    localNotificationIntent.putExtra("IN_FOREGROUND", _inForeground);
                    localNotificationIntent.putExtra("IS_RECORDING", _isRecording);
                    localNotificationIntent.putExtra("IS_PLAYING", _isPlaying);
                    CommonApplication.getInstance().sendBroadcast(localNotificationIntent);
                }
            } catch (Throwable t) {
                Log.error("Failed to handle push notification gracefully.  Swallowing the exception: " + t.getMessage(), t);
            }
        }
    }

    @Override
    public void onProcessingComplete() {
    }

    /**
     * Builds conversation JSON in the shape the model's push import expects, imports it, and
     * returns the stored conversation. The parameter shadows the field of the same name; the only
     * caller passes that field. Example: extras cid, cts, uid, phone, fname, mid and vid with type
     * NEW_MESSAGE give a conversation with one message entry whose creator is the phone user and
     * whose video id is the vid value.
     */
    private Conversation syncFromPushPayload(Intent _intent, PushMessageType pushMessageType) throws JSONException {
        DevUtils.AssertNotMainThread();

        String conversationId = _intent.getStringExtra("cid");

        // The "cts" extra fills both timestamps, so a conversation created from a push has equal
        // created and modified times.
        JSONObject conversationJson = new JSONObject()
                .put("conversation_id", conversationId)
                .put("created_at", _intent.getStringExtra("cts"))
                .put("modified_at", _intent.getStringExtra("cts"));

        if (_intent.hasExtra("title")) {
            conversationJson.put("title", _intent.getStringExtra("title"));
        }
        if (_intent.hasExtra("icon_id")) {
            conversationJson.put("icon_id", _intent.getStringExtra("icon_id"));
        }
        if (_intent.hasExtra("group")) {
            conversationJson.put("group", _intent.getStringExtra("group"));
        }

        User recipient = null;

        JSONObject recipientJson = null;
        // A "uid" on its own only looks up an existing user and leaves recipientJson null, so no
        // message entry is added below. With "phone" present as well, the user is created if
        // needed and marked registered.
        if (_intent.hasExtra("uid")) {
            if (_intent.hasExtra("phone")) {
                // build a registered user from the push payload
                String phoneNumber = _intent.getStringExtra("phone");
                recipientJson = new JSONObject()
                        .put("phone", phoneNumber)
                        .put("user_id", _intent.getStringExtra("uid"))
                        .put("first_name", _intent.getStringExtra("fname"))
                        .put("last_name", _intent.getStringExtra("lname"))
                        .put("is_registered", true);

                recipient = User.queryOrCreateByPushPayload(phoneNumber, recipientJson).get();
            } else {
                // without a phone number, look the user up by id
                recipient = User.queryByXid(_intent.getStringExtra("uid")).get();
            }
        }

        // VIDEO_WATCHED entries carry only the message id and a viewers map of {uid: true}, which
        // marks the push's user as a viewer. Other types add an entry only when both vid and mid
        // are present; otherwise only conversation fields are imported.
        if ((pushMessageType == PushMessageType.VIDEO_WATCHED || pushMessageType == PushMessageType.VIDEO_WATCHED_SILENT) &&
                recipientJson != null && _intent.hasExtra("mid")) {

            JSONObject messageJson = new JSONObject()
                    .put("message_id", _intent.getStringExtra("mid"));

            conversationJson.put("messages", new JSONObject().put("entries", new JSONArray().put(messageJson)));
            // For video watched messages, we set the viewer on our side using the message id from the push.
            messageJson.put("viewers", new JSONObject().put(recipientJson.getString("user_id"), true));

        } else if (recipientJson != null && _intent.hasExtra("vid") && _intent.hasExtra("mid")) {
            // the message carries its video and creator
            JSONObject messageJson = new JSONObject()
                    .put("message_id", _intent.getStringExtra("mid"))
                    .put("created_at", _intent.getStringExtra("mts"))
                    .put("video", new JSONObject().put("video_id", _intent.getStringExtra("vid")))
                    .put("creator", recipientJson);
            conversationJson.put("messages", new JSONObject().put("entries", new JSONArray().put(messageJson)));

        }

        // import the conversation directly from the push payload
        Conversation conversation = Conversation.queryByXid(conversationId).get();
        // An existing conversation is updated in place, and the update is awaited, so the payload
        // is applied before the caller reads the conversation.
        if (conversation != null) {
            // update with the new data - include the messages
            conversation.updateWithPushPayload(conversationJson).await();
        } else {
            // some push types mean we need to create a hidden conversation
            Conversation.DefaultHiddenState defaultHiddenState =
                    pushMessageType == PushMessageType.INVITEE_SIGNED_UP
                            ? Conversation.DefaultHiddenState.HIDDEN
                            : Conversation.DefaultHiddenState.NOT_HIDDEN;

            // create it with the data - include the messages
            conversation = Conversation.queryOrCreateByPushPayload(conversationId, conversationJson, defaultHiddenState).get();

            // if the push named a user, add both participants and sync right away
            if (recipient != null) {
                // Participants are added only to a newly created conversation, the push's user
                // first and then the current user, each awaited. The synchronous sync then blocks
                // this thread until it finishes.
                conversation.addUser(recipient, false).await();
                conversation.addUser(User.currentUser(), false).await();

                CommonApplication.getInstance().runSyncServiceSynchronous();
            }
        }

        return conversation;
    }
}
