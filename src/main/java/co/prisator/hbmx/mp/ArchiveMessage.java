/*
 * Immutable record of one archived message: message and video IDs, the creator's UserRecord, a
 * long creation time, video and thumbnail URLs, and a deleted flag. Values are stored exactly as
 * passed to the constructor and returned unchanged by the getters. toString prints all seven
 * fields in declaration order.
 */
package co.prisator.hbmx.mp;

/**
 * An entity representing a message that is present in the archive
 */
public final class ArchiveMessage
{
    final String mMessageID;

    final String mVideoID;

    final UserRecord mCreator;

    /**
     * Stored as a raw long. This class fixes no unit for it, and toString prints the bare number.
     */
    final long mCreatedAt;

    final String mVideoUrl;

    final String mThumbUrl;

    /**
     * An entry marked deleted still carries its IDs and URLs; nothing here clears or checks the
     * other fields when this flag is true.
     */
    final boolean mDeleted;

    public ArchiveMessage(String messageID, 
                          String videoID, 
                          UserRecord creator, 
                          long createdAt, 
                          String videoUrl, 
                          String thumbUrl, 
                          boolean deleted)
    {
        this.mMessageID = messageID;
        this.mVideoID = videoID;
        this.mCreator = creator;
        this.mCreatedAt = createdAt;
        this.mVideoUrl = videoUrl;
        this.mThumbUrl = thumbUrl;
        this.mDeleted = deleted;
    }

    public final String getMessageID()
    {
        return mMessageID;
    }

    public final String getVideoID()
    {
        return mVideoID;
    }

    public final UserRecord getCreator()
    {
        return mCreator;
    }

    public final long getCreatedAt()
    {
        return mCreatedAt;
    }

    public final String getVideoUrl()
    {
        return mVideoUrl;
    }

    public final String getThumbUrl()
    {
        return mThumbUrl;
    }

    public final boolean getDeleted()
    {
        return mDeleted;
    }

    @Override
    public final String toString()
    {
        return "ArchiveMessage{" + 
               "mMessageID=" + mMessageID + "," + 
               "mVideoID=" + mVideoID + "," + 
               "mCreator=" + mCreator + "," + 
               "mCreatedAt=" + mCreatedAt + "," + 
               "mVideoUrl=" + mVideoUrl + "," + 
               "mThumbUrl=" + mThumbUrl + "," + 
               "mDeleted=" + mDeleted + "" + 
               "}";
    }
}
