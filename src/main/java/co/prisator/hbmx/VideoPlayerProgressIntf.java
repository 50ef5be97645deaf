/*
 * Lists the events a player reports through setProgressIntf: percent progress, start, pause, end
 * and movement speed.
 */
package co.prisator.hbmx;

public interface VideoPlayerProgressIntf {
    public abstract void setProgress(double percent);
    public abstract void matchToProgress(double percent, double duration);
    public abstract void pause();
    public abstract void startPlayback();
    public abstract void moveWithSpeed(double percentPerSec);
    public abstract void endPlayback();
}
