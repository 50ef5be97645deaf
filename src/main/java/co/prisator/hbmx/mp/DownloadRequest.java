/*
 * Holds the values for one download: a video id, a message id, a path, a URL and a static-content
 * flag. They are fixed in the constructor, exposed through getters and all printed by toString.
 */
package co.prisator.hbmx.mp;

public final class DownloadRequest {
    final String mVideoID;

    final String mMessageID;

    final String mPath;

    final String mUrl;

    /**
     * This class only stores the flag and returns it. Whoever calls getStaticContent decides what
     * it changes about the download.
     */
    final boolean mStaticContent;

    public DownloadRequest(String mVideoID,
                           String mMessageID,
                           String mPath,
                           String mUrl,
                           boolean mStaticContent) {
        this.mVideoID = mVideoID;
        this.mMessageID = mMessageID;
        this.mPath = mPath;
        this.mUrl = mUrl;
        this.mStaticContent = mStaticContent;
    }

    public final String getVideoID() {
        return mVideoID;
    }

    public final String getMessageID() {
        return mMessageID;
    }

    public final String getPath() {
        return mPath;
    }

    public final String getUrl() {
        return mUrl;
    }

    public final boolean getStaticContent() {
        return mStaticContent;
    }

    @Override
    public final String toString() {
        return "DownloadRequest{" +
                "mVideoID=" + mVideoID +
                ",mMessageID=" + mMessageID +
                ",mPath=" + mPath +
                ",mUrl=" + mUrl +
                ",mStaticContent=" + mStaticContent +
        "}";
    }
}
