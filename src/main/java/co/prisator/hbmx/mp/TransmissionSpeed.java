package co.prisator.hbmx.mp;

/**
 * Levels a throttle can be set to through setTransmissionThrottle.
 */
public enum TransmissionSpeed {
    /**
     * Unlimited, undampened speed
     */
    FULLSPEED,
    /**
     * Limited to what a 4G(LTE) connection provides
     */
    LTE,
    /**
     * Limited to what a 3G connection provides
     */
    THREEG,
    /**
     * Suspended all transmission
     */
    NONE,
    ;
}
