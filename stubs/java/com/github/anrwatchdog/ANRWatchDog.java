/*
 * Stand-in for ANR-WatchDog (com.github.anrwatchdog.ANRWatchDog; field _anrListener = its ANRListener). Plain:
 * under Robolectric the main looper only runs when the host idles it, so a real watchdog would report every
 * wait for input as a hang. This thread only waits until it is interrupted and never calls the listener.
 */
package com.github.anrwatchdog;

public class ANRWatchDog extends Thread {
    public ANRWatchDog.ANRListener _anrListener;

    public ANRWatchDog(int timeoutMs) {
        super("|ANR-WatchDog|");
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Thread.sleep(Long.MAX_VALUE);
            }
        } catch (InterruptedException e) {
            // interrupt() ends the watchdog
        }
    }

    public interface ANRListener {
        void onAppNotResponding(ANRError error);
    }
}
