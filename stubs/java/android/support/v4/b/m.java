/*
 * android.support.v4.b.m: the app's name for the support library's WakefulBroadcastReceiver.
 * Hands on to the real android.support.v4.content.WakefulBroadcastReceiver.
 */
package android.support.v4.b;

import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class m extends WakefulBroadcastReceiver {
}
