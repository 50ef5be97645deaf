/*
 * Lists the player states: stopped, playing or paused.
 */
package co.prisator.hbmx;

public enum VideoPlaybackState {
    STOPPED,
    PLAYING,
    PAUSED;
}
