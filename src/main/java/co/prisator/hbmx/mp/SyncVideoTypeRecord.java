/*
 * Two flags for one entry in SyncVideoRecord's map: ready to play and upload complete. Both are
 * set once, in the constructor.
 */
package co.prisator.hbmx.mp;

public final class SyncVideoTypeRecord {

    final boolean mReadyToPlay;

    final boolean mUploadComplete;

    public SyncVideoTypeRecord(
            boolean readyToPlay,
            boolean uploadComplete) {
        // The constructor takes the two flags independently, so any of the four combinations can
        // be built.
        mReadyToPlay = readyToPlay;
        mUploadComplete = uploadComplete;
    }

    public final boolean getReadyToPlay() {
        return mReadyToPlay;
    }

    public final boolean getUploadComplete() {
        return mUploadComplete;
    }

    @Override
    public final String toString() {
        return "SyncVideoTypeRecord{" +
                "mReadyToPlay=" + mReadyToPlay +
                ",mUploadComplete=" + mUploadComplete +
                "}";
    }
}
