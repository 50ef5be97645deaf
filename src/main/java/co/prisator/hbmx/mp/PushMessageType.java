/*
 * Push types that pushType returns and onPushReceived receives; UNKNOWN and ALREADY_HANDLED follow
 * the named message kinds.
 */
package co.prisator.hbmx.mp;

public enum PushMessageType {

    VIDEO_WATCHED,
    VIDEO_WATCHED_SILENT,
    NEW_MESSAGE,
    MESSAGE_DELETED,
    MESSAGE_RECEIVED,
    CONVERSATION_CHANGED,
    SENDER_REPEAT_INVITE,
    INVITEE_SIGNED_UP,
    SYNC,
    CONVERSATION_USER_ACTIVE,
    CONVERSATION_USER_INACTIVE,
    EMOTICON_ADDED,
    WATCH_VIDEO_REMINDER,
    REPLY_VIDEO_REMINDER,
    MESSAGE_UPLOAD_COMPLETE,
    ACTIVITY_APP_OPEN,
    UNKNOWN,
    ALREADY_HANDLED
}
