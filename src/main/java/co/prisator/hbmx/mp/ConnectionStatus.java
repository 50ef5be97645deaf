/*
 * The four states that ConnectionManagerIntf.getStatus returns.
 */
package co.prisator.hbmx.mp;

public enum ConnectionStatus {
    OFFLINE,
    SLOW_PROGRESS,
    STUCK,
    CONNECTED;
}
