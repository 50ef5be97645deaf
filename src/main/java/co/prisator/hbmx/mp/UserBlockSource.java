package co.prisator.hbmx.mp;

/**
 * Block source enum.
 */
public enum UserBlockSource {
    /**
     * Where a block action came from.
     */
    CHAT,
    GROUP,
    RECORD_DIALOG,
}
