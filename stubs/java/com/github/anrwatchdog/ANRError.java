/*
 * Stand-in for ANR-WatchDog's ANRError (com.github.anrwatchdog.ANRError), the error a watchdog hands to its
 * listener. The watchdog stand-in (ANRWatchDog) never reports, so nothing creates one here.
 */
package com.github.anrwatchdog;

public class ANRError extends Error {
}
