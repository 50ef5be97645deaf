/*
 * Immutable triple of path, URL and thumbnail URL strings, returned by
 * TxManagerCallbackIntf.postMessageUpload and passed to uploadVideo. The fields are
 * package-private finals set once in the constructor, and toString prints all three.
 */
package co.prisator.hbmx.mp;

/**
 * UploadUrls.
 */
public final class UploadUrls {
    public final String getPath() { return mPath; }

    public final String getUrl() { return mUrl; }

    public final String getThumbUrl() { return mThumbUrl; }

    @Override
    public final String toString() {
        return "UploadUrls{" +
                "mPath=" + mPath + "," +
                "mUrl=" + mUrl + "," +
                "mThumbUrl=" + mThumbUrl + "" +
                "}";
    }

    public UploadUrls(
        String path,
        String url,
        String thumbUrl
    ) {
        this.mPath = path;
        this.mUrl = url;
        this.mThumbUrl = thumbUrl;
    }

    final String mPath;

    final String mUrl;

    final String mThumbUrl;
}
