package co.prisator.hbmx.mp;

/**
 * State reported with each push to PushManagerIntf.pushReceived.
 */
public enum PushReceivedState {

    BACKGROUND,
    FOREGROUND,
    TAPPED
}
