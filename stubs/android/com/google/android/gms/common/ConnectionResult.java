/*
 * Plain stand-in for the Google Play services class of this name: only the result code the app
 * compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
