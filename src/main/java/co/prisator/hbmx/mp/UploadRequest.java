/*
 * Immutable upload descriptor pairing a video ID and a message ID with an UploadStatus and a flag
 * for whether the server has been contacted; the upload methods and callbacks pass it around. All
 * four fields are package-private finals set only in the constructor, so code in this package can
 * read them directly as well as through the getters.
 */
package co.prisator.hbmx.mp;

/**
 * UploadRequest.
 */
public final class UploadRequest {
    public final String getVideoID() { return mVideoID; }

    public final String getMessageID() { return mMessageID; }

    public final UploadStatus getStatus() { return mStatus; }

    public final boolean getServerContacted() { return mServerContacted; }

    @Override
    public final String toString() {
        return "UploadRequest{" +
                "mVideoID=" + mVideoID + "," +
                "mMessageID=" + mMessageID + "," +
                "mStatus=" + mStatus + "," +
                "mServerContacted=" + mServerContacted + "" +
                "}";
    }

    public UploadRequest(
        String videoID,
        String messageID,
        UploadStatus status,
        boolean serverContacted
    ) {
        this.mVideoID = videoID;
        this.mMessageID = messageID;
        this.mStatus = status;
        this.mServerContacted = serverContacted;
    }

    final String mVideoID;

    final String mMessageID;

    final UploadStatus mStatus;

    final boolean mServerContacted;
}
