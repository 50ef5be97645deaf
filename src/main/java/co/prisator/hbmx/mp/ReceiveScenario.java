package co.prisator.hbmx.mp;

/**
 * Four named scenarios in which a message is received.
 */
public enum ReceiveScenario {

    AUTOPLAY,
    NOTIFICATION,
    SYNC,
    BACKGROUND_FETCH
}
