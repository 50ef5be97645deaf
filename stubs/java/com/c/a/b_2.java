/*
 * Stand-in for ANR-WatchDog (com.github.anrwatchdog.ANRWatchDog; field a = its ANRListener). Plain: under
 * Robolectric the main looper only runs when the host idles it, so a real watchdog would report every wait
 * for input as a hang. This thread only waits until it is interrupted and never calls the listener.
 */
package com.c.a;

public class b_2 extends Thread {
    public b_2.a_2 a;

    public b_2(int timeoutMs) {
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

    public interface a_2 {
        void onAppNotResponding(com.c.a.a_2 error);
    }
}
