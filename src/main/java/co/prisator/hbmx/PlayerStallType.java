/*
 * Three player stall states, where NONE marks that there is no stall.
 */
package co.prisator.hbmx;

public enum PlayerStallType {
    NONE,
    BUFFERING,
    WAITING_FOR_CONTENT
}
