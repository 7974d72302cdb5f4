/*
 * Stand-in for Google Play services (not served here, and its sign-in server can't be reached):
 * the result of a failed connection, which the stand-in client never reports.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
