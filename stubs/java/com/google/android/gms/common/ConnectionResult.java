/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
 * the result code the Play services check returns when the services are usable.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
