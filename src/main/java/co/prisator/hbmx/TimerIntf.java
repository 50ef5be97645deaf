package co.prisator.hbmx;

/**
 * Handle to a timer created elsewhere.
 */
public interface TimerIntf {
    /**
     * Resets the timer.
     */
    void reset();
    /**
     * Cancels the timer.
     */
    void cancel();
}
