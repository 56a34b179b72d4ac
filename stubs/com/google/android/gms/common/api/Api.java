package com.google.android.gms.common.api;

/** Stand-in for Google Play services (a host program of the phone): names an API of a client. */
public final class Api {
}
