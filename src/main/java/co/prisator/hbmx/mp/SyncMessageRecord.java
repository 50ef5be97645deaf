/*
 * Snapshot of one synced message: its ID, creator, event string, two int timestamps, text, deleted
 * flag, video and two maps from string keys to integers. Instances sit in a SyncMessagesRecord
 * list and themselves hold a UserRecord and a SyncVideoRecord. All fields are final, but the maps
 * and nested objects are kept by reference.
 */
package co.prisator.hbmx.mp;

import java.util.HashMap;

public final class SyncMessageRecord {

    final String mMessageId;

    final UserRecord mCreator;

    final String mEvent;

    final int mCreatedAt;

    final int mModifiedAt;

    final String mText;

    /**
     * Held alongside the content fields, so a record flagged as deleted can still carry text and
     * video.
     */
    final boolean mDeleted;

    final SyncVideoRecord mVideo;

    /**
     * Both maps are stored as passed; nothing here checks their keys, or values, which may be null
     * Integers.
     */
    final HashMap<String, Integer> mViewers;

    final HashMap<String, Integer> mRecipients;

    public SyncMessageRecord(
            String messageId,
            UserRecord creator,
            String event,
            int createdAt,
            int modifiedAt,
            String text,
            boolean deleted,
            SyncVideoRecord video,
            HashMap<String, Integer> viewers,
            HashMap<String, Integer> recipients) {
        // The constructor copies nothing, so later changes to the passed maps show up in this
        // record.
        mMessageId = messageId;
        mCreator = creator;
        mEvent = event;
        mCreatedAt = createdAt;
        mModifiedAt = modifiedAt;
        mText = text;
        mDeleted = deleted;
        mVideo = video;
        mViewers = viewers;
        mRecipients = recipients;
    }

    public final String getMessageId() {
        return mMessageId;
    }

    public final UserRecord getCreator() {
        return mCreator;
    }

    public final String getEvent() {
        return mEvent;
    }

    public final int getCreatedAt() {
        return mCreatedAt;
    }

    public final int getModifiedAt() {
        return mModifiedAt;
    }

    public final String getText() {
        return mText;
    }

    public final boolean getDeleted() {
        return mDeleted;
    }

    public final SyncVideoRecord getVideo() {
        return mVideo;
    }

    /**
     * Returns the stored map itself, so changes made through it appear in this record and in
     * toString.
     */
    public final HashMap<String, Integer> getViewers() {
        return mViewers;
    }

    public final HashMap<String, Integer> getRecipients() {
        return mRecipients;
    }

    @Override
    public final String toString() {
        // Both maps and the nested records print in full, so the output grows with the number of
        // viewers and recipients.
        return "SyncMessageRecord{" +
                "mMessageId=" + mMessageId +
                ",mCreator=" + mCreator +
                ",mEvent=" + mEvent +
                ",mCreatedAt=" + mCreatedAt +
                ",mModifiedAt=" + mModifiedAt +
                ",mText=" + mText +
                ",mDeleted=" + mDeleted +
                ",mVideo=" + mVideo +
                ",mViewers=" + mViewers +
                ",mRecipients=" + mRecipients +
                "}";
    }
}
