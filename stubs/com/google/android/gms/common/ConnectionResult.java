package com.google.android.gms.common;

/** Stand-in for Google Play services (a host program of the phone): a connection's outcome. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
