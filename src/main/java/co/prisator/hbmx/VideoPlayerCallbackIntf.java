package co.prisator.hbmx;

/**
 * Player events sent to the client. Positions and durations are in seconds, given as doubles.
 */
public interface VideoPlayerCallbackIntf {
    /**
     * Playback position update.
     *
     * @param seconds The current playback position in seconds.
     */
    void playerDidUpdatePosition(
            double seconds);

    /**
     * Recorded duration update.
     *
     * @param seconds The current recorded duration in seconds.
     */
    void playerDidUpdateRecordedDuration(
            double seconds);

    /**
     * Playback finished callback.
     *
     * @param error The error causing the player to be closed.
     * @param couldNotSeek Whether seeking failed.
     */
    void playerDidFinish(
            Status error,
            boolean couldNotSeek);

    /**
     * Buffering progress update.
     *
     * @param percent The current buffering progress.
     */
    void playerDidUpdateBufferingProgress(
            double percent);

    /**
     * Buffering complete callback.
     */
    void playerBufferingComplete();

    /**
     * Playback state change notification.
     *
     * @param playbackState The new playback state.
     */
    void playerPlayStateChanged(
            VideoPlaybackState playbackState);

    /**
     * Fast forward state change notification.
     *
     * @param isFastForward True if fast forward.
     */
    void playerFastForwardStateChanged(
            boolean isFastForward);

    /**
     * Stall notification of various types.
     *
     * @param stallType The stall type.
     */
    void playerStallStateChanged(
            PlayerStallType stallType);
}
