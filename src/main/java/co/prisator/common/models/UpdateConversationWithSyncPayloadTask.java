/*
 * Merges a server JSON payload into a local Conversation. Scalar fields are compared against the
 * stored values, and any change raises conversationUpdated. Message entries are then applied one
 * by one: deletions, updates to known messages, and creation of new ones. A deleted conversation
 * may be revived here, or the conversation may be deleted, and both of those paths can end the
 * task early. The archive mark and the membership diff come next. Last, the conversation is saved
 * if anything changed, and the task waits for the save unless the payload is a bulk sync.
 */
package co.prisator.common.models;

import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.ReceiveScenario;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TODO Break this up for complexity.
 */
class UpdateConversationWithSyncPayloadTask extends Task<Conversation> {

    /**
     * Fields of the Conversation are read and written directly, without setters, except for the
     * icon and the title.
     */
    final Conversation  conversation;
    final SyncPayloadType syncPayloadType;
    final JSONObject    obj;

    UpdateConversationWithSyncPayloadTask(Conversation conversation, SyncPayloadType syncPayloadType, JSONObject obj) {
        this.conversation = conversation;
        this.syncPayloadType = syncPayloadType;
        this.obj = obj;
    }

    @Override
    public Conversation access() {
        try {
            // Reused: first it holds the parsed "group" value, and later it holds the final save
            // decision.
            boolean  isDirty;
            boolean  conversationUpdated;
            boolean  messagesUpdated;
            JSONArray messages;

            conversationUpdated = false;

            // Any payload other than PUSH marks the conversation as posted.
            if (this.syncPayloadType != SyncPayloadType.PUSH && !conversation._posted) {
                conversation._posted = true;
                conversationUpdated = true;
            }

            if(this.obj.has("conversation_id")) {
                String conversationID = this.obj.getString("conversation_id");
                if(!conversationID.equals(conversation._serverConversationID)) {
                    conversation._serverConversationID = conversationID;
                    conversationUpdated = true;
                }
            }

            if(this.obj.has("icon_id")) {
                String iconID = this.obj.getString("icon_id");
                if(!iconID.equals(conversation._iconID)) {
                    conversation.setIconID(iconID);
                    conversationUpdated = true;
                }
            }

            if(this.obj.has("title")) {
                String title = this.obj.getString("title");
                if(!title.equals(conversation._title)) {
                    conversation.setTitle(title, false);
                    conversationUpdated = true;
                }
            }

            // "group" may arrive as a boolean or a number. For a number, getBoolean throws, and
            // the fallback treats any non-zero value as true, so 1 becomes true and 0 becomes
            // false.
            if(this.obj.has("group")) {
                try {
                    isDirty = this.obj.getBoolean("group");
                } catch(JSONException e) {
                    isDirty = this.obj.getInt("group") != 0;
                }
                if (isDirty != conversation._group) {
                    conversation._group = isDirty;
                    conversationUpdated = true;
                }
            }

            if(this.obj.has("invites")) {
                JSONObject invites = this.obj.getJSONObject("invites");
                if(invites != null && invites.has("sms")) {
                    JSONObject sms = invites.getJSONObject("sms");
                    if(sms != null) {
                        if(sms.has("message")) {
                            String inviteMessage = sms.getString("message");
                            if(!inviteMessage.equals(conversation._inviteMessage)) {
                                conversation._inviteMessage = inviteMessage;
                                conversationUpdated = true;
                            }
                        }
                        // The URL is stored without raising conversationUpdated, so a URL-only
                        // change does not cause a save by itself.
                        if(sms.has("url")) {
                            conversation._inviteUrl = sms.getString("url");
                        }
                    }
                }
            }

            if(this.obj.has("created_at")) {
                // Seconds are converted to milliseconds, so 1500000000 becomes 1500000000000.
                long createdAt  = this.obj.getLong("created_at") * 1000;
                if(createdAt != conversation._createdAt) {
                    conversation._createdAt = createdAt;
                    conversationUpdated = true;
                }
            }

            if(this.obj.has("modified_at")) {
                long modifiedAt  = this.obj.getLong("modified_at") * 1000;
                // The modified time only moves forward. An older or equal value from the server is
                // ignored.
                if(modifiedAt > conversation._modifiedAt) {
                    conversation._modifiedAt = modifiedAt;
                    conversationUpdated = true;
                }
            }

            messagesUpdated = false;
            if(this.obj.has("messages")) {
                JSONObject messageObjects = this.obj.getJSONObject("messages");

                // Once "messages" is present, "entries" is required. If it is missing, a
                // JSONException is thrown, which ends up as a RuntimeException.
                messages = messageObjects.getJSONArray("entries");
                int messagesCount = messages.length();

                // A locally deleted conversation is revived as follows. A non-group conversation
                // comes back whenever a messages block is present, even an empty one. A group
                // conversation comes back only if the last USER_JOIN or USER_LEAVE event in the
                // batch is a join. For example, a batch of JOIN then LEAVE keeps it deleted.
                if(conversation._deleted) {
                    boolean hasUserJoin = !conversation._group;

                    if(conversation._group) {
                        for(int i = 0; i < messagesCount; i++) {
                            JSONObject messageObj = messages.getJSONObject(i);

                            if(messageObj.has("event")) {
                                String type = messageObj.getString("event");
                                if(type.equals(Message.Event.USER_JOIN.name())) {
                                    hasUserJoin = true;
                                } else if(type.equals(Message.Event.USER_LEAVE.name())) {
                                    hasUserJoin = false;
                                }
                            }
                        }
                    }
                    if(!hasUserJoin) {
                        // Returning here skips the remaining entries, the archive mark, the
                        // members and the save, so field changes made above stay in memory only.
                        return conversation;
                    } else {
                        conversation._deleted = false;
                        conversationUpdated = true;
                    }
                }

                for(int i = 0; i < messagesCount; i++) {
                    JSONObject messageObj = messages.getJSONObject(i);

                    // An entry marked deleted removes the local copy if one exists. An unknown id
                    // is simply skipped.
                    boolean deleted = messageObj.optBoolean("deleted", false);
                    if(deleted) {
                        String messageID = messageObj.getString("message_id");
                        Message message = Message.queryByXid(messageID).get();
                        if(message != null) {
                            message.delete(false).await();
                            messagesUpdated = true;
                        }
                        continue;
                    }

                    String               messageID = messageObj.getString("message_id");
                    Message              message   = Message.queryByXid(messageID).get();

                    // A known message is reattached to this conversation and updated. The task
                    // waits for each update before moving to the next entry.
                    if(message != null) {
                        message.setConversation(conversation);
                        message.updateWithSyncPayload(messageObj, this.syncPayloadType).await();
                        messagesUpdated = true;
                    } else {

                        if(messageObj.has("event")) {
                            String event = messageObj.getString("event");
                            // Unrecognised events are skipped before any local row is created for
                            // them.
                            if(Message.getEventType(event) == null) {
                                Conversation.Log.warn("Skipping sync of unrecognized event of type " + event);
                                continue;
                            }
                        }

                        message = Message.queryOrCreateForConversation(messageID, conversation).get();

                        message.updateWithSyncPayload(messageObj, this.syncPayloadType).await();

                        Message.Event event;
                        // For video messages, the transmission manager is told about every sync
                        // type except the initial full sync. The user-notified call is made only
                        // for syncs that are not PUSH.
                        if(message.getVideoXID() != null) {
                            if(this.syncPayloadType != SyncPayloadType.SYNC_ALL_INITIAL) {
                                TransmissionManager.getInstance().newTransmissionReceived(message);

                                if(this.syncPayloadType != SyncPayloadType.PUSH) {
                                    TransmissionManager.getInstance().userNotified(message, ReceiveScenario.SYNC);
                                    Conversation.Log.debug("Called userNotified (SYNC) for message: " + messageID);
                                    messagesUpdated = true;
                                }
                            }
                        } else {
                            boolean messageIsFromCurrentUser = false;
                            User    messageCreator = message.getCreator();
                            if(messageCreator != null && messageCreator.isCurrentUser()) {
                                messageIsFromCurrentUser = true;
                            }

                            event = message.getEvent();

                            // When the current user left, the remaining entries are scanned for a
                            // later USER_JOIN. If none is found, the conversation is deleted and
                            // the task returns, which skips the remaining entries, the archive
                            // mark, the members and the save.
                            if(event == Message.Event.USER_LEAVE && messageIsFromCurrentUser) {
                                boolean hasFutureJoin = false;
                                for(int j=i+1; j < messagesCount; j++) {
                                    JSONObject innerMessageObj = messages.getJSONObject(j);
                                    if(innerMessageObj.has("event")) {
                                        String eventString = innerMessageObj.getString("event");
                                        Message.Event e = Message.getEventType(eventString);
                                        if(e == Message.Event.USER_JOIN) {
                                            hasFutureJoin = true;
                                            break;
                                        }
                                    }
                                }
                                if(!hasFutureJoin) {
                                    conversation.delete(false);
                                    return conversation;
                                }
                            }

                            // On the initial full sync, every new non-video message is marked
                            // viewed.
                            if(this.syncPayloadType == SyncPayloadType.SYNC_ALL_INITIAL) {
                                message.setViewed(true);
                                message.update();
                                messagesUpdated = true;
                            } else if (event == Message.Event.USER_JOIN || event == Message.Event.USER_LEAVE) {
                                boolean active = message.isViewed();
                                List<User> users = conversation.getUsersIncludingCurrent();

                                active = active || (event == Message.Event.USER_JOIN && users.contains(messageCreator));
                                active = active || (event == Message.Event.USER_LEAVE && !users.contains(messageCreator));

                                if (active != message.isViewed())
                                {
                                    message.setViewed(active);
                                    message.update();
                                }
                            }
                        }

                        messagesUpdated = true;
                    }
                }

                PlatformKeyValueStore keyValueStore = PlatformKeyValueStore.getInstance();
                // The && binds tighter than ||. Changed messages therefore refresh the unread
                // count on every sync except the initial full one. On the initial full sync, the
                // refresh happens only if EXISTING_USER is false and USER_INVITED is true.
                if (messagesUpdated && (this.syncPayloadType != SyncPayloadType.SYNC_ALL_INITIAL ||
                    !keyValueStore.getBoolean("EXISTING_USER") &&
                    keyValueStore.getBoolean("USER_INVITED"))) {
                    conversation.updateUnreadMessageCount();
                }
            }

            if(this.obj.has("archive_mark")) {
                // The archive mark is compared as given, without the seconds-to-milliseconds
                // scaling used for the timestamps. archiveMessages runs only when the mark
                // changes.
                long archiveMark = this.obj.getLong("archive_mark");
                if(archiveMark != conversation._archiveMark) {
                    conversation._archiveMark = archiveMark;
                    conversation.archiveMessages();
                    conversationUpdated = true;
                }
            }

            // From here on, isDirty carries the save decision. The hidden flag below can also set
            // it.
            isDirty = conversationUpdated;
            if(this.obj.has("members")) {
                List<User> users = Conversation.getUserList(this.obj, this.syncPayloadType);
                List<User> existingUsers = conversation.getUsersIncludingCurrent();

                HashSet<User> futureUserSet = new HashSet<User>(users);
                // The conversation is hidden exactly when the incoming member list contains
                // unregistered users.
                boolean hidden = Conversation.hasUnregisteredUsers(users);
                if (hidden != conversation._hidden) {
                    conversation._hidden = hidden;
                    isDirty = true;
                }

                HashSet<User> currentUserSet = new HashSet<User>(existingUsers);
                // The two sets are compared as wholes. Users missing locally are added and extra
                // local users are removed. These membership changes alone do not set isDirty.
                if (!currentUserSet.equals(futureUserSet)) {
                    for (User user : futureUserSet) {
                        if (!currentUserSet.contains(user)) {
                            conversation.addUser(user, false);

                            StringBuilder sb = new StringBuilder();
                            sb.append("Added ");
                            sb.append(user.isRegistered() ? "registered" : "unregistered");
                            sb.append(" user: ");
                            sb.append(user.getXID());
                            sb.append(" ");
                            sb.append(user.getPhone());
                            sb.append(" to: ");
                            sb.append(conversation._serverConversationID);
                            Conversation.Log.trace(sb.toString());
                        }
                    }

                    for (User user : currentUserSet) {
                        if (!futureUserSet.contains(user)) {
                            conversation.removeUser(user, false);
                            String logMessage = "Removed user: " + user.getXID() + " " + user.getPhone();
                            Conversation.Log.trace(logMessage + " from: " + conversation._serverConversationID);
                        }
                    }
                }
            }

            if (isDirty) {
                // The save always starts when isDirty is set. The task waits for it except on
                // SYNC_ALL and SYNC_ALL_INITIAL, where the save continues after the task returns.
                TaskObservable<Conversation> observable = conversation.update();
                if (syncPayloadType != SyncPayloadType.SYNC_ALL && syncPayloadType != SyncPayloadType.SYNC_ALL_INITIAL) {
                    observable.await();
                }
            }

            return conversation;
        } catch(JSONException e) {
            Conversation.Log.error("Failed to update conversation", e);
            throw new RuntimeException(e);
        }
    }
}
