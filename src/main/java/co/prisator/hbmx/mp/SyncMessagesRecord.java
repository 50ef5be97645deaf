/*
 * Wraps a list of SyncMessageRecord entries together with a separate count.
 */
package co.prisator.hbmx.mp;

import java.util.ArrayList;

public final class SyncMessagesRecord {

    final ArrayList<SyncMessageRecord> mEntries;

    /**
     * Set apart from entries; the constructor does not compare it with entries.size(), so the two
     * values can differ.
     */
    final int mCount;

    public SyncMessagesRecord(
            ArrayList<SyncMessageRecord> entries,
            int count) {
        mEntries = entries;
        mCount = count;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public final ArrayList<SyncMessageRecord> getEntries() {
        return mEntries;
    }

    public final int getCount() {
        return mCount;
    }

    @Override
    public final String toString() {
        return "SyncMessagesRecord{" +
                "mEntries=" + mEntries +
                ",mCount=" + mCount +
                "}";
    }
}
