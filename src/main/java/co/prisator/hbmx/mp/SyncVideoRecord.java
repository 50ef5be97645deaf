/*
 * Ties a video ID to a map from string keys to SyncVideoTypeRecord, each value holding two
 * readiness flags.
 */
package co.prisator.hbmx.mp;

import java.util.HashMap;

public final class SyncVideoRecord {

    final String mVideoId;

    /**
     * Kept and returned by reference; as with any HashMap, looking up a missing key returns null.
     */
    final HashMap<String, SyncVideoTypeRecord> mVideoTypes;

    public SyncVideoRecord(
            String videoId,
            HashMap<String, SyncVideoTypeRecord> videoTypes) {
        mVideoId = videoId;
        mVideoTypes = videoTypes;
    }

    public final String getVideoId() {
        return mVideoId;
    }

    public final HashMap<String, SyncVideoTypeRecord> getVideoTypes() {
        return mVideoTypes;
    }

    @Override
    public final String toString() {
        return "SyncVideoRecord{" +
                "mVideoId=" + mVideoId +
                ",mVideoTypes=" + mVideoTypes +
                "}";
    }
}
