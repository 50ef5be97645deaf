/*
 * Stand-in for ANR-WatchDog's ANRError (com.github.anrwatchdog.ANRError), the error a watchdog hands to its
 * listener. The watchdog stand-in (b_2) never reports, so nothing creates one here.
 */
package com.c.a;

public class a_2 extends Error {
}
